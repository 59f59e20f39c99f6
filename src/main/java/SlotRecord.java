/**
 * A plain holder of nine package-visible int fields with no behavior.
 */
public class SlotRecord
{
	int slot0;
	int slot1;
	int slot2;
	int slot3;
	int slot4;
	int slot5;
	int slot6;
	int slot7;
	int slot8;
}

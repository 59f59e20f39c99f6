/**
 * Fetches resource bytes by key. Keys that match the tested type bits and have zero in bits 16 to
 * 23 name a table entry. The base and patch ids, two slots apart in that table, are fetched and
 * combined; a null patch returns the base unchanged.
 */
public class ResourceLoader2 {
	public static byte[] applyPatch(byte[] resource, byte[] patch) {
		if(patch == null) {
			return resource;
		}
		return PayloadBuilder.combine(resource, patch);
	}
	
	
	public static byte[] getResource(int key) {
		if((key & 0x1f000000) == 100663296) {
			int id = (key & 0x7fff);
			if((key & 0x00ff0000) != 0) {
				return Resources.getBytes(key);
			} else {
				return getResourcePair(Resources.resourceTable[id], Resources.resourceTable[id+2]);
			}
		} else {
			return Resources.getBytes(key);
		}
	}
	
	
	public static byte[] getResourcePair(int idBase, int idPatch) {
		return applyPatch(getResource(idBase), Resources.getBytes(idPatch));
	}

}

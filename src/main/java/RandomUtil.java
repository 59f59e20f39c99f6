import java.util.Random;

public class RandomUtil {
	public static Random rng = new Random(System.currentTimeMillis());
	
	public static int randomInRange(int min, int max) {
		// Returns min when both are equal. Otherwise it returns a value from min up to but not
		// including max. With min 0 and max 2 the divisor is 2^30, so results are 0 or 1.
		if(min == max) return min;
		else return min + (rng.nextInt() >>> 1) / (Integer.MAX_VALUE / (max - min) + 1);
	}
	
	/**
	 * <p>Searches specified array of ints for specified int value using the binary search algorithm.</p>
	 * <p>The array must be sorted before this method is called.</p>
	 * <p>The search always starts at index 0; if high is negative, it will default to length-1</p>
	 * <p>If mask is negative, it will default to 0xFFFFFFFF</p>
	 * <p>The mask is applied to the key and to all array values before comparing.<p>
	 * @param array the array to be searched
	 * @param key the value to be searched for
	 * @param mask 32 bit mask to be applied to all queries and searches
	 * @param high high value in range to search on
	 * @return index of the search key (if it is contained in the array); otherwise, -1.
	 */
	static public int binarySearch(int[] array, int key, int mask, int high) {
		// Values are compared signed after masking, so the array must be sorted by masked value.
		// With duplicates, any matching index may be returned.
		if(mask < 0) mask = -1; 
		if(high < 0) high = array.length - 1;
		int low = 0;
		int midVal;
		key &= mask;
		
		while(low <= high) {
			int mid = (low + high) >> 1;
			midVal = array[mid] & mask;
			if(key < midVal) high = mid - 1;
			else if(key > midVal) low = mid + 1;
			else return mid; // key found
		}
		return -1; // key not found.
	}
	
	public static void sleep(long msecs) {
		// Any exception, including interruption, is swallowed after clearing
		// DeviceController.loopThread.
		try { Thread.sleep(msecs); } catch (Exception ee) {
			DeviceController.loopThread = null;
		}
	}
	
	public static void sortByMask(int[] array, int start, int end, int mask) {
		// In-place quicksort over the inclusive range start..end. Whole values are ordered by
		// their masked bits, with the first element as pivot. The sort is not stable, and
		// recursion depth grows with length on already sorted input.
		int left = start, right = end;
		
		if(end - start < 1) return;
		int p = array[start] & mask;
		
		while(right > left) {
			while(((array[left] & mask) <= p) && left <= end && right > left) left++;
			while(((array[right] & mask) > p) && right >= start && right >= left) right--;
			
			if(right > left) {
				int temp = array[left];
				array[left] = array[right];
				array[right] = temp;
			}
		}
		
		// right now sits on the last element not greater than the pivot, so this swap puts the
		// pivot in its final place.
		int temp = array[start];
		array[start] = array[right];
		array[right] = temp;
		
		sortByMask(array, start, right - 1, mask);
		sortByMask(array, right + 1, end, mask);
	}
}

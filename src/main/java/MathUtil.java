import java.util.Random;

public final class MathUtil {
   private static Random random = new Random(System.currentTimeMillis());

   public static int randomInRange(int low, int high) {
      // Returns a value from low up to at most high; the draw's sign bit is dropped, so it is never
      // negative.
      return low == high ? low : low + (random.nextInt() >>> 1) / (Integer.MAX_VALUE / (high - low) + 1);
   }

   public static int binarySearch(int[] arr, int key, int highOverride) {
      // A negative highOverride searches the whole array; otherwise only indexes 0..highOverride,
      // which must be sorted ascending.
      int high = highOverride < 0 ? arr.length - 1 : highOverride;

      int low = 0;
      while(low <= high) {
         // Shift binds looser than +, so this is (low + high) / 2.
         int mid = low + high >> 1;
         int midVal = arr[mid];
         if (key < midVal) {
            high = mid - 1;
         } else if (key > midVal) {
            low = mid + 1;
         } else {
            return mid;
         }
      }

      return -1;
   }

   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
         // An interrupted sleep clears the game thread reference, which other code can take as a
         // signal to stop.
         Screen.gameThread = null;
      }

   }
}

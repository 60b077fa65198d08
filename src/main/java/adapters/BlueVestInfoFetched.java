package adapters;

import java.util.List;

// a callback to pass the information read from the firebase csv file
public interface BlueVestInfoFetched {


    /**
     * Advertised names and barcode names arrive as two separate lists.
     */
    void onFirebaseCsvInfoFetched(List<String> advertisedNamesFb, List<String> barcodesNamesFb);
}

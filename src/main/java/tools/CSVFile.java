/*
 * Reads a text stream line by line into a flat list of cleaned values, splitting lines on a
 * hyphen, and closes the stream when done.
 */
package tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CSVFile {
    InputStream inputStream;

    public CSVFile(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public List<String> read() {
        List<String> resultList = new ArrayList<String>();
        // Uses the platform default charset. The stream is closed in finally, and read or close
        // failures are rethrown as unchecked exceptions.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream));
        try {
            String csvLine;
            while ((csvLine = reader.readLine()) != null) {
                // Quotes and surrounding spaces are removed. A line like "ABCDEFGH - x" yields
                // only "ABCDEFGH" because its first part has 8 characters, while "AB - CD" yields
                // "AB" and "CD". Text after a second hyphen is dropped.
                if (csvLine.contains("-")) {
                    String split[] = csvLine.split("-", -1);
                    if (split[0].trim().replace("\"", "").length() == 8) {
                        resultList.add(split[0].trim().replace("\"", ""));
                    } else {
                        resultList.add(split[0].trim().replace("\"", ""));
                        resultList.add(split[1].trim().replace("\"", ""));
                    }

                } else {
                    resultList.add(csvLine.trim().replace("\"", ""));
                }
            }
            Log.d("VariableTag ROW ===> ", " Hia " + resultList.size());
        } catch (IOException ex) {
            throw new RuntimeException("Error in reading CSV file: " + ex);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException("Error while closing input stream: " + e);
            }
        }
        return resultList;
    }
}

package co.com.garribex.kronos.util;

import co.com.garribex.kronos.TimeStampException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class reads or writes files.
 */
public class FileOperator {

	 /**
     * Read a file.
     *
     * @param filePath
     *            file path.
     *
     * @return a byte[] with the data of the file.
     */
    public byte[] readFileToByteArray(String filePath) throws TimeStampException {

        byte[] fileContent = null;

        try (FileInputStream in = new FileInputStream(filePath)) {

            // The array is sized from available(), and the single read result is not checked, so
            // the returned array may not hold the whole file.
            int tam = in.available();
            fileContent = new byte[tam];
            
            in.read(fileContent, 0, tam);
        } catch (IOException e) {
            // Any I/O failure, including a missing file, is reported as a TimeStampException
            // carrying only the path.
            throw new TimeStampException("Unable to open the file: " + filePath);
        }
        return fileContent;
    }

    /**
     * Save a byte[] to a file.
     *
     * @param outputStampRequestPath
     *            file path.
     *
     * @param data
     *            byte data to be stored.
     */
    public void saveFileFromByte(String outputStampRequestPath,byte[] data) throws TimeStampException {
        // An existing file at this path is overwritten, not appended to.
        try (FileOutputStream outFile = new FileOutputStream(outputStampRequestPath)) {
            outFile.write(data);
        } catch (Exception e) {
            // Every exception, including a null array, becomes a TimeStampException.
            throw new TimeStampException("Unable to save the file in: " + outputStampRequestPath);
        }
    }
}

/*
 * Helpers behind the reader window: proportional column sizing, a writability check for the shared
 * whitelist, and writing reader names to the whitelist chosen by SaveType.
 */
package kz.dorrelio.id;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class Utils {
    
    public enum SaveType{
        CURRENT_USER, ALL_USERS
    };
    
    /**
     * The current-user path is appended to the APPDATA environment value, while the all-users path
     * is resolved against the working directory.
     */
    private static final Map<SaveType, String> filePathDependsOnSaveType = new HashMap<>();
    static
    {
        filePathDependsOnSaveType.put(SaveType.CURRENT_USER, "/id2.conf.readers.whitelist");
        filePathDependsOnSaveType.put(SaveType.ALL_USERS, "../../conf/readers.whitelist");
    }
    
    public static Map<SaveType, String> getFilePathDependsOnSaveType(){
        return Collections.unmodifiableMap(filePathDependsOnSaveType);
    }
    
    /**
     * Each column gets its share of tablePreferredWidth, truncated to int; percentages needs an
     * entry for every column, and only their ratios matter.
     */
    public static void setJTableColumnsWidth(JTable table, int tablePreferredWidth, double ... percentages) {
        double total = 0;
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) 
            total += percentages[i];

        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            column.setPreferredWidth((int)(tablePreferredWidth * (percentages[i] / total)));
        }
    }
    
    public static boolean checkIfWriteIsAllowed(){
        String path = filePathDependsOnSaveType.get(SaveType.ALL_USERS);
        // Cuts the path at its last slash, so it tests the directory ../../conf rather than the
        // file.
        return Files.isWritable(new File(path.substring(0, path.lastIndexOf("/"))).toPath());
    }
    
    public static void saveToFile(SaveType saveType, List<String> readersList) throws IOException{
        String prefix = saveType == SaveType.CURRENT_USER ? System.getenv("APPDATA") : "";
        String path = prefix + filePathDependsOnSaveType.get(saveType);

        StringBuilder result = new StringBuilder();
        readersList.stream().forEach(readerName -> {
            // Writes one name per line, each ending in CR LF, as UTF-8 bytes, overwriting any
            // existing file.
            result.append(readerName + "\r\n");
        });
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(result.toString().getBytes("UTF-8"));
        } 
    }
    
    
}

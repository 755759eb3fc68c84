/*
 * Handles simple text-file access under an Explorador folder at the root of external storage. It
 * writes a named file, reads the first line of a fixed data file, checks whether that file or the
 * folder exists, and deletes the file or the whole folder tree. The constructor records whether
 * external storage is mounted and writable, exposed through the flag getters and setters. Each
 * path method re-reads the storage directory into sdCard. None of them consult the availability
 * flags or create the folder.
 */
package com.draritra.toolboxchile.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class LocalText {

    private boolean DisponibleSD = false;
    private static final String INTERNAL_FILENAME = "pruebaI.txt";
    private Context context;
    private File sdCard;
    private boolean AccesoEscrituraSD = false;

    private List<String> item = new ArrayList<String>();

    private List<String> itemFiltrado = new ArrayList<String>();

    public  List<String> itemAnsw = new ArrayList<String>();

    public LocalText()
    {
        super();
        comprobarSD();
    }

    /**
     * Mounted sets both flags, mounted read-only sets only availability, and any other state
     * clears both. The flags change only when this runs again or a setter is called.
     */
    public void comprobarSD()
    {
        //Verifico el estado de la Memoria Externa
        String Estado = Environment.getExternalStorageState();
        if (Estado.equals(Environment.MEDIA_MOUNTED))
        {
            DisponibleSD = true;
            AccesoEscrituraSD = true;
        }
        else if (Estado.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
        {
            DisponibleSD = true;
            AccesoEscrituraSD = false;
        }
        else
        {
            //No tenemos sd lista para leer ni escribir
            DisponibleSD = false;
            AccesoEscrituraSD = false;
        }
    }
    /**
     * Returns true only when the whole text was written and the writer closed without error. Any
     * exception gives false, including a missing Explorador folder, which is not created here. An
     * existing file is overwritten, not appended to.
     */
    public boolean crearArchivo(String texto,String filename){
        boolean isCreation = false;
        //Obtengo el Directorio a la memoria
        sdCard = Environment.getExternalStorageDirectory();
        //Ruta del directorio de la aplicacion
        File directory = new File (sdCard.getAbsolutePath() + "/Explorador");
        //Ruta del archivo
        File file = new File(directory, filename);
        FileWriter writer = null;

        try {
            writer = new FileWriter(file);
            //Escribo el contenido especificado al archivo
            writer.write(texto);
            writer.close();
            isCreation = true;
        }
        catch (Exception e)
        {
            isCreation = false;
            // If write failed the writer is still open, so it is closed quietly to release the
            // file handle.
            if (writer != null) {
                try { writer.close(); } catch (Exception ignored) {}
            }
        }
        return  isCreation;
    }
    /**
     * Removes the Explorador folder together with everything inside it.
     */
    public void deleteWithChildren(){
        File fileOrDirectory;
        //Obtengo el Directorio a la memoria
        sdCard = Environment.getExternalStorageDirectory();
        //Ruta del directorio de la aplicacion
        fileOrDirectory = new File (sdCard.getAbsolutePath() + "/Explorador");
        deleteRecursive(fileOrDirectory);
    }
    /**
     * Children are deleted first because File.delete fails on a non-empty directory. Delete
     * results are ignored, so entries that fail to delete remain. A null listFiles result skips
     * the children.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }
    /**
     * Deletes the fixed data file; a missing file is ignored because the delete result is not
     * checked.
     */
    public void borrarArchivo(Context context)
    {
        File directory;
        //Obtengo el Directorio a la memoria
        sdCard = Environment.getExternalStorageDirectory();
        //Ruta del directorio de la aplicacion
        directory = new File (sdCard.getAbsolutePath() + "/Explorador");

        File file = new File(directory, "explorador_fatc_data.txt");

        file.delete();
    }
    /**
     * True only for an existing regular file, not a directory with that name.
     */
    public boolean isFileExiste(Context context)
    {
        boolean isExists = false;
        File directory;
        File file;
        //Obtengo el Directorio a la memoria
        sdCard = Environment.getExternalStorageDirectory();
        //Ruta del directorio de la aplicacion
        directory = new File (sdCard.getAbsolutePath() + "/Explorador");

        file = new File(directory, "explorador_fatc_data.txt");

        if (file.exists() && !file.isDirectory())
            isExists = true;

        return isExists;
    }
    /**
     * True only if the folder exists and is a directory; a plain file with that name gives false.
     */
    public boolean isDirExiste()
    {
        boolean isExists = false;
        File directory;
        //Obtengo el Directorio a la memoria
        sdCard = Environment.getExternalStorageDirectory();
        //Ruta del directorio de la aplicacion
        directory = new File (sdCard.getAbsolutePath() + "/Explorador");

        if (directory.exists() && directory.isDirectory())
            isExists = true;

        return isExists;
    }
    /**
     * Returns only the first line of the data file. It returns null when the file is missing, is a
     * directory, is empty or cannot be read, since every exception is swallowed.
     */
    public String leerArchivo()
    {
        File directory;
        String line = null;
        //Obtengo el Directorio a la memoria
        sdCard = Environment.getExternalStorageDirectory();
        //Ruta del directorio de la aplicacion
        directory = new File (sdCard.getAbsolutePath() + "/Explorador");

        try {
            File file = new File(directory, "explorador_fatc_data.txt");

            if (file.exists() && !file.isDirectory())
            {
                BufferedReader bufReader = new BufferedReader(new FileReader(file));

                try {
                    line = bufReader.readLine();
                } finally {
                    // Closes the reader even when readLine throws.
                    bufReader.close();
                }
            }
        }
        catch (Exception ex)
        {}
        return line;
    }
    public boolean isDisponibleSD() {
        return DisponibleSD;
    }
    public void setDisponibleSD(boolean disponibleSD) {
        DisponibleSD = disponibleSD;
    }
    public boolean isAccesoEscrituraSD() {
        return AccesoEscrituraSD;
    }
    public void setAccesoEscrituraSD(boolean accesoEscrituraSD) {
        AccesoEscrituraSD = accesoEscrituraSD;
    }
}

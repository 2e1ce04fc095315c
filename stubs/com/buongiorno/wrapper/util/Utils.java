/*
 * Stand-in for the outside library com.buongiorno.wrapper, which no registry serves. The game that
 * loads the plug-in holds the real library, so this class is compiled for the build and the tests
 * but left out of the plug-in's jar. It has only the member that the plug-in calls.
 */
package com.buongiorno.wrapper.util;

import java.io.File;

public class Utils {

    /**
     * Deletes the file, or the folder if it is empty.
     */
    public static boolean fileDelete(File file) {
        return file.delete();
    }
}

/*
 * Appends timestamped messages to daily log files grouped by a type name, under a log folder in
 * the JVM's working directory. The static block fixes the base path and both date formats once, at
 * class load. Each fLogToFile call then creates any missing folders, opens that day's file in
 * append mode, writes a timestamp line and then the message, and closes the file.
 */
package com.bririren.epbcrm.utl;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CLog {

    /**
     * Read once from user.dir when the class loads, so a later change to that property does not
     * move the logs.
     */
    private static final String logFolderPath;
    public static final String FILE_MEMBERSON = "memberson";
    public static final String FILE_EZR = "ezr";
    public static final String FILE_XGATE = "xgate";
    public static final String FILE_EDENRED = "edenred";
    public static final String FILE_MOOMENTS = "mooments";
    public static final String FILE_YOUZAN = "youzan";
    private static final String FOLDER_LOG = "log";
    /**
     * DATETIMEFORMAT stamps each entry; DATEFORMAT names the daily file.
     */
    private static final SimpleDateFormat DATETIMEFORMAT;
    private static final SimpleDateFormat DATEFORMAT;

    static {
        System.out.println("user dir:"+System.getProperty("user.dir"));
        logFolderPath = System.getProperty("user.dir");
        DATETIMEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DATEFORMAT = new SimpleDateFormat("yyyyMMdd");
    }

    public CLog() {
    }

    /**
     * Writes to user.dir/log/fileType/fileType plus yyyyMMdd plus .log; type "youzan" therefore
     * gets one file per day under log/youzan. Any exception is printed to standard output and
     * swallowed, so a logging failure never reaches the caller.
     */
    public static void fLogToFile(String fileType, String messageInput) {
        try {
            Date dCur = new Date();
            String sFileName = fileType + DATEFORMAT.format(dCur) + ".log";
            File logFolder = new File(logFolderPath + System.getProperty("file.separator") + FOLDER_LOG);
            // mkdir creates only one level, so the log folder must exist before the type subfolder
            // is made below.
            if (!logFolder.exists()) {
                logFolder.mkdir();
            }
            File logFileFolder = new File(logFolderPath + System.getProperty("file.separator") + FOLDER_LOG + System.getProperty("file.separator") + fileType);
            if (!logFileFolder.exists()) {
                logFileFolder.mkdir();
            }
            String logPath = logFolderPath + System.getProperty("file.separator") + FOLDER_LOG + System.getProperty("file.separator") + fileType + System.getProperty("file.separator");
            String sLog_File = logPath + sFileName;
            File logFilePath = new File(logPath);
            // Same folder as logFileFolder, with a trailing separator; mkdirs also creates any
            // missing parents.
            if (!logFilePath.exists()) {
                logFilePath.mkdirs();
            }
            // Append mode keeps the day's earlier entries, and the file is reopened and closed on
            // every call.
            PrintWriter logFile = new PrintWriter(new FileWriter(sLog_File, true), true);
            logFile.println(DATETIMEFORMAT.format(dCur));
            logFile.println(messageInput);
            logFile.close();
        } catch (Exception ex) {
            System.out.println("CLog.fLogToFile(): " + ex.toString());
        }
    }

    public static void main(final String[] args) {

    }
}

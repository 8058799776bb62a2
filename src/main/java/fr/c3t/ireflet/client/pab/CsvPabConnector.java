/*
 * Keeps the address book in step with a CSV file. The constructor turns the configured phone
 * column indexes into integers, registers a FileMonitor listener on PATH (passing 60000 ms), and
 * does a first read. Each read parses the whole file, clears the inherited contacts and rebuilds
 * them from every data row. readCSV and the inherited getContacts are both synchronized on this
 * instance, so a caller never sees a list halfway through a rebuild.
 */
package fr.c3t.ireflet.client.pab;

import com.Ostermiller.util.CSVParser;

import fr.c3t.io.FileChangeListener;
import fr.c3t.io.FileMonitor;
import fr.c3t.util.Strings;

import java.io.FileReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Lecture d'un fichier csv
 * Les propriétés suivantes sont configurables :
 * fr.c3t.ireflet.client.pab.CsvPabConnector.path=
 * fr.c3t.ireflet.client.pab.CsvPabConnector.lastName.columnIndex=0     <-- Nom 0 = 0° colonne
 * fr.c3t.ireflet.client.pab.CsvPabConnector.firstName.columnIndex=1    <-- Prénom
 * fr.c3t.ireflet.client.pab.CsvPabConnector.phoneNumber.columnIndexes=8,6,10,4,14,16 <-- Les différents numéros de téléphone
 * fr.c3t.ireflet.client.pab.CsvPabConnector.delimitor=;                <-- Le délimiteur
 * fr.c3t.ireflet.client.pab.CsvPabConnector.escapes="                  <-- Les caractères d'échapement (les guillemets, ici)
 * fr.c3t.ireflet.client.pab.CsvPabConnector.ignoreFirstLine=true       <-- Premier ligne de données ou de nom de colonne
 */
public class CsvPabConnector extends PabConnector {
    private static Logger logger = Logger.getLogger(CsvPabConnector.class);

    private static final String PATH =
            System.getProperty(CsvPabConnector.class.getName() + ".path");
    private static final String PHONE_NUMBER_COLUMN_INDEXES =
            System.getProperty(CsvPabConnector.class.getName() + ".phoneNumber.columnIndexes");
    /**
     * This property must be set: Integer.getInteger returns an Integer that is unboxed into an
     * int, so an unset property fails class initialisation. The same holds for the last-name
     * index.
     */
    private static final int FIRST_NAME_COLUMN_INDEX =
            Integer.getInteger(CsvPabConnector.class.getName() + ".firstName.columnIndex");
    private static final int LAST_NAME_COLUMN_INDEX =
            Integer.getInteger(CsvPabConnector.class.getName() + ".lastName.columnIndex");
    private static final String DELIMITER =
            System.getProperty(CsvPabConnector.class.getName() + ".delimitor", ";");
    private static final String ESCAPES =
            System.getProperty(CsvPabConnector.class.getName() + ".escapes", "\"");
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; anything
     * else, or no value at all, means false.
     */
    private static final boolean IGNORE_FIRST_LINE =
            Boolean.getBoolean(CsvPabConnector.class.getName() + ".ignoreFirstLine");

    /**
     * Filled once by the constructor and kept in the configured order. With "8,6", a row yields
     * column 8's contact before column 6's.
     */
    private final List<Integer> phoneNumberColumnIndexes = new LinkedList<Integer>();

    public CsvPabConnector() {
        // Every entry must be an integer string, because Integer.valueOf throws
        // NumberFormatException otherwise and construction fails.
        List<String> parsedList = Strings.parseList(PHONE_NUMBER_COLUMN_INDEXES, ",");
        for (String string : parsedList) {
            phoneNumberColumnIndexes.add(Integer.valueOf(string));
        }
        FileMonitor fileMonitor = FileMonitor.getInstance();
        fileMonitor.addFileChangeListener(new FileChangeListener() {
            public void fileChanged(String fileName, long lastModifiedDate) {
                if (logger.isDebugEnabled()) {
                    logger.debug("File " + fileName + " modified at " + lastModifiedDate);
                }
                // A reload triggered by the monitor waits on the same lock as the first read and
                // as getContacts.
                readCSV();
            }
        }, PATH, 60000L);
        readCSV();
    }

    private synchronized void readCSV() {
        try (FileReader reader = new FileReader(PATH)) {
            // Only the first character of DELIMITER is used, and lines that start with # are
            // passed to the parser as comments.
            String[][] strings = CSVParser.parse(
                    reader,
                    DELIMITER.charAt(0),
                    ESCAPES,
                    "",
                    "#");
            // Clearing happens only after parsing succeeds, so a file that cannot be opened or
            // parsed leaves the previous contacts in place. A failure after this point keeps only
            // the rows already added.
            contacts.clear();
            // With ignoreFirstLine set to true, row 0, the header, is skipped.
            int start = (IGNORE_FIRST_LINE ? 1 : 0);
            for (int i = start; i < strings.length; i++) {
                String[] line = strings[i];
                String firstName = getValue(line, FIRST_NAME_COLUMN_INDEX);
                String lastName = getValue(line, LAST_NAME_COLUMN_INDEX);
                String fullName = getFullName(firstName, lastName);
                for (Integer index : phoneNumberColumnIndexes) {
                    String phoneNumber = getValue(line, index);
                    createContact(contacts, fullName, phoneNumber);
                }
            }
        } catch (Exception e) {
            logger.error("cannot read csv file " + PATH + " ?!", e);
        }
    }

    /**
     * An index beyond a short row gives "" and logs an error. For example, a row of 5 cells read
     * at index 8 gives "". In a name column that leaves a blank part of the name; in a phone
     * column createContact then adds nothing.
     */
    private static String getValue(String[] line, int index) {
        try {
            return line[index];
        } catch (Exception e) {
            logger.error("cannot get value at index " + index + " in line " + line, e);
            return "";
        }
    }
}

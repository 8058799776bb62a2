/*
 * Records each session event as one line of a log file. Each event builds an ordered map that
 * starts with the common headers from putHeaders. save then appends the map to the file, joined by
 * the configured separator. The file is recreated empty at construction and marked for deletion at
 * JVM exit, so it holds only the events of the current run. Write failures are logged and ignored.
 */
package fr.c3t.ireflet.client.pim;

import fr.c3t.io.FileUtil;
import fr.c3t.ireflet.client.agentcontrol.Session;
import fr.c3t.ireflet.server.services.session.CallBack;
import fr.c3t.util.DateUtil;
import fr.c3t.util.Strings;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A PIM Connector that adds a line to a log file for each session event.
 */
public class FileConnector extends PimConnector {
    private static Logger logger = Logger.getLogger(FileConnector.class);
    /**
     * Field separator used by Strings.mapToString, ";" unless the property is set.
     */
    private static final String SEPARATOR = 
        System.getProperty(FileConnector.class.getName() + ".separator", ";");
    
    private static final String OUTPUT_FILE = 
        System.getProperty(FileConnector.class.getName() + ".outputFile",
               "MediapanelFileConnector.log");

    /**
     * Defaults to the JVM temporary directory from java.io.tmpdir.
     */
    private static final String OUTPUT_DIRECTORY = 
        System.getProperty(FileConnector.class.getName() + ".outputDirectory",
        System.getProperty("java.io.tmpdir"));
    
    private File outputFile;
    
    /**
     * Creates a new FileConnector
     */
    public FileConnector() {
        // Any existing file at that path is deleted first, so each instance starts from an empty
        // file.
        outputFile = new File(OUTPUT_DIRECTORY, OUTPUT_FILE);
        FileUtil.delete(outputFile);
        FileUtil.createNewFile(outputFile);
        outputFile.deleteOnExit();
    }
    
    @Override
    public void onSessionDestroyed(Session session) throws RemoteException {
        // A qualificationSet line is written for every destroyed session; a callBackSet line
        // follows only when a callback exists.
        Map<String, Object> properties = putHeaders(session, "qualificationSet");
        properties.put("qualificationId", session.getQualification());
        save(properties);
        CallBack callBack = session.getRemoteSession().getCallBack();
        if (callBack != null) {
            properties = putHeaders(session, "callBackSet");
            properties.put("callBackDate", 
                    DateUtil.formatFrenchDateTime(new Date(callBack.getDate())));
            // Expiration is the callback time plus its delay, both in milliseconds as Date
            // expects: a delay of 3600000 gives a date one hour after callBackDate.
            properties.put("callBackExpirationDate",
                    DateUtil.formatFrenchDateTime(
                            new Date(callBack.getDate() + callBack.getExpirationDelay())));
            properties.put("criterionId", callBack.getCriterion());
            properties.put("campaignId", callBack.getCampaign().getId());
            save(properties);
        }
    }
    
    @Override
    public void onSessionCreated(Session session) {
        // A showContact line carries every session attribute after the headers, in the order they
        // are put.
        Map<String, Object> properties = putHeaders(session, "showContact");
        properties.put("campaignId", session.getCampaign().getId());
        properties.put("creationTime", session.getCreationTime());
        properties.put("direction", session.getDirection());
        properties.put("isCTI", session.isCTI());
        properties.put("isVIP", session.isVip());
        properties.put("isPreview", session.isPreview());
        properties.put("media", session.getMedia());
        properties.put("priority", session.getPriority());
        properties.put("recipient", session.getRecipient());
        properties.put("sender", session.getSender());
        properties.put("senderIsUnknown", session.senderIsUnknown());
        properties.put("subject", session.getSubject());
        save(properties);
    }

    private Map<String, Object> putHeaders(Session session, String method) {
        // LinkedHashMap keeps insertion order, so the method, version, date and identifier are
        // always the first four fields of a line.
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("method", method);
        properties.put("version", 1);
        properties.put("date", DateUtil.formatFrenchDateTime(new Date()));
        properties.put("identifier", session.getIdAsString());
        return properties;
    }

    private void save(Map<String, Object> properties) {
        try {
            // Appends, rather than overwrites, one newline-terminated line per event.
            FileUtil.save(outputFile, Strings.mapToString(properties, SEPARATOR) + "\n", true);
        } catch (Exception e) {
            logger.error("cannot save to file ?!", e);
        }
    }

}

/*
 * Exposes this connector as a DDE server under the SERVICE name. The constructor registers one
 * DDEUtil service per topic. Each service's adapter accepts connections only for its own topic and
 * forwards requests to the matching inherited method. Execute handlers split the pipe-separated
 * item and answer PROCESSED or NOTPROCESSED. The context-value topic instead answers a data
 * request with bytes. Subclasses get all of this routing simply by calling this constructor.
 */
package fr.c3t.ireflet.client.pim;

import com.jniwrapper.win32.dde.DdeItem;
import com.jniwrapper.win32.dde.DdeResponse;
import com.jniwrapper.win32.dde.DdeServiceEventAdapter;

import fr.c3t.ireflet.client.agentcontrol.Session;
import fr.c3t.util.DateUtil;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Connecteur dispo en standard :
 * Liste des topics dispos : doMakeCall, refresh, setCallback, createCallback, getContextValue, setContextValue, setQualification, setAction, showQualificationDialog, sendMessage
 * Pour les appels à setCallback et createCallback, les datas doivent être de la forme :
 * timestamp|recipient|campaign|priority|criterion|expiration
 */
public abstract class AbstractDDEConnector extends PimConnector {
    private static Logger logger = Logger.getLogger(AbstractDDEConnector.class);
    
    /**
     * Every topic is registered under this same service name.
     */
    private static final String SERVICE = "Mediapanel";
    /**
     * StringTokenizer merges consecutive separators, so empty fields are skipped rather than read
     * as empty: "a||b" yields the tokens "a" and "b".
     */
    private static final String SEPARATOR = "|";
    private static final String MAKE_CALL = "doMakeCall";
    private static final String REFRESH = "refresh";
    private static final String SET_CALL_BACK = "setCallback";
    private static final String CREATE_CALL_BACK = "createCallback";
    private static final String GET_CONTEXT_VALUE = "getContextValue";
    private static final String SET_CONTEXT_VALUE = "setContextValue";
    private static final String SET_QUALIFICATION = "setQualification";
    private static final String SET_ACTION = "setAction";
    private static final String SHOW_QUALIFICATION_DIALOG = "showQualificationDialog";
    private static final String SEND_MESSAGE = "sendMessage";

    public AbstractDDEConnector() {
        // The item is passed to makeCall as is, without being split.
        DDEUtil.setDDEService(SERVICE, MAKE_CALL, null, new TopicDdeServiceEventAdapter(MAKE_CALL) {
            public DdeResponse execute(String topic, String item) {
                if (logger.isDebugEnabled()) {
                    logger.debug(topic + " " + item);
                }
                // This check repeats the beforeConnect filter, so any other topic that reaches
                // this handler gets NOTPROCESSED.
                if (servedTopic.equals(topic)) {
                    makeCall(item);
                    return DdeResponse.PROCESSED;
                }
                return DdeResponse.NOTPROCESSED;
            }
        });
        DDEUtil.setDDEService(SERVICE, REFRESH, null, new TopicDdeServiceEventAdapter(REFRESH) {
            public DdeResponse execute(String topic, String item) {
                if (logger.isDebugEnabled()) {
                    logger.debug(topic + " " + item);
                }
                if (servedTopic.equals(topic)) {
                    // The item is ignored for this topic.
                    refresh();
                    return DdeResponse.PROCESSED;
                }
                return DdeResponse.NOTPROCESSED;
            }
        });
        DDEUtil.setDDEService(SERVICE, SET_CALL_BACK, null, new TopicDdeServiceEventAdapter(SET_CALL_BACK) {
            public DdeResponse execute(String topic, String item) {
                if (logger.isDebugEnabled()) {
                    logger.debug(topic + " " + item);
                }
                if (servedTopic.equals(topic)) {
                    // If the item does not parse at least as far as the priority, nothing is
                    // called and NOTPROCESSED is returned. For example, "ts|1234|campA|5", with a
                    // valid timestamp, is accepted with a null criterion and an expiration of 0.
                    DRCPCE drcpce = new DRCPCE(item);
                    if (drcpce.isWellParsed) {
                        setCallBack(drcpce.date, drcpce.recipient, drcpce.campaign, drcpce.priority, drcpce.criterion, drcpce.expiration);
                        return DdeResponse.PROCESSED;
                    }
                }
                return DdeResponse.NOTPROCESSED;
            }
        });
        DDEUtil.setDDEService(SERVICE, CREATE_CALL_BACK, null, new TopicDdeServiceEventAdapter(CREATE_CALL_BACK) {
            public DdeResponse execute(String topic, String item) {
                if (logger.isDebugEnabled()) {
                    logger.debug(topic + " " + item);
                }
                if (servedTopic.equals(topic)) {
                    DRCPCE drcpce = new DRCPCE(item);
                    if (drcpce.isWellParsed) {
                        createCallBack(drcpce.date, drcpce.recipient, drcpce.campaign, drcpce.priority, drcpce.criterion, drcpce.expiration);
                        return DdeResponse.PROCESSED;
                    }
                }
                return DdeResponse.NOTPROCESSED;
            }
        });
        DDEUtil.setDDEService(SERVICE, GET_CONTEXT_VALUE, null, new TopicDdeServiceEventAdapter(GET_CONTEXT_VALUE) {
            // This topic answers data requests rather than executes, and only items in format 1
            // get a context value. The session id is read only from the third field and the second
            // field is not used, so a request needs a placeholder there: "k|_|sid". "k|sid" would
            // instead give a null session id.
            public byte[] requestData(String topic, DdeItem item) {
                if (logger.isDebugEnabled()) {
                    logger.debug(topic + " " + item.getName());
                }
                if (servedTopic.equals(topic)) {
                    // format 1 = CF_TEXT
                    if (item.getFormat() == 1L) {
                        KeyValueSessionId keyValueSessionId = new KeyValueSessionId(item.getName());
                        // The reply bytes use the platform's default charset.
                        return getContextValue(keyValueSessionId.key, keyValueSessionId.sessionId).getBytes();
                    }
                }
                return "Bad Topic".getBytes();
            }
        });
        DDEUtil.setDDEService(SERVICE, SET_CONTEXT_VALUE, null, new TopicDdeServiceEventAdapter(SET_CONTEXT_VALUE) {
            public DdeResponse execute(String topic, String item) {
                if (logger.isDebugEnabled()) {
                    logger.debug(topic + " " + item);
                }
                if (servedTopic.equals(topic)) {
                    KeyValueSessionId keyValueSessionId = new KeyValueSessionId(item);
                    // When the item has only one or two fields, value and sessionId stay null.
                    setContextValue(keyValueSessionId.key, keyValueSessionId.value, keyValueSessionId.sessionId);
                    return DdeResponse.PROCESSED;
                }
                return DdeResponse.NOTPROCESSED;
            }
        });
        DDEUtil.setDDEService(SERVICE, SET_QUALIFICATION, null, new TopicDdeServiceEventAdapter(SET_QUALIFICATION) {
            public DdeResponse execute(String topic, String item) {
                if (logger.isDebugEnabled()) {
                    logger.debug(topic + " " + item);
                }
                if (servedTopic.equals(topic)) {
                    // Exactly two fields are read. With fewer, nextToken throws
                    // NoSuchElementException, which this handler does not catch.
                    StringTokenizer tokenizer = new StringTokenizer(item, SEPARATOR);
                    setQualification(tokenizer.nextToken(), tokenizer.nextToken());
                    return DdeResponse.PROCESSED;
                }
                return DdeResponse.NOTPROCESSED;
            }
        });
        DDEUtil.setDDEService(SERVICE, SET_ACTION, null, new TopicDdeServiceEventAdapter(SET_ACTION) {
            public DdeResponse execute(String topic, String item) {
                if (logger.isDebugEnabled()) {
                    logger.debug(topic + " " + item);
                }
                if (servedTopic.equals(topic)) {
                    StringTokenizer tokenizer = new StringTokenizer(item, SEPARATOR);
                    setAction(tokenizer.nextToken(), tokenizer.nextToken());
                    return DdeResponse.PROCESSED;
                }
                return DdeResponse.NOTPROCESSED;
            }
        });
        DDEUtil.setDDEService(SERVICE, SHOW_QUALIFICATION_DIALOG, null, new TopicDdeServiceEventAdapter(SHOW_QUALIFICATION_DIALOG) {
            public DdeResponse execute(String topic, String item) {
                if (logger.isDebugEnabled()) {
                    logger.debug(topic + " " + item);
                }
                if (servedTopic.equals(topic)) {
                    showQualificationDialog(item);
                    return DdeResponse.PROCESSED;
                }
                return DdeResponse.NOTPROCESSED;
            }
        });
        DDEUtil.setDDEService(SERVICE, SEND_MESSAGE, null, new TopicDdeServiceEventAdapter(SEND_MESSAGE) {
            public DdeResponse execute(String topic, String item) {
                if (logger.isDebugEnabled()) {
                    logger.debug(topic + " " + item);
                }
                if (servedTopic.equals(topic)) {
                    StringTokenizer tokenizer = new StringTokenizer(item, SEPARATOR);
                    // The item's first two fields are forwarded to the provider's sendMessage.
                    getProvider().sendMessage(tokenizer.nextToken(), tokenizer.nextToken());
                    return DdeResponse.PROCESSED;
                }
                return DdeResponse.NOTPROCESSED;
            }
        });
    }

    /**
     * onSessionCreated is run again only when getSession returns a session. A RemoteException is
     * logged and not passed on to the DDE caller.
     */
    private void refresh() {
        Session session = getSession(null);
        if (session != null) {
            try {
                onSessionCreated(session);
            } catch (RemoteException e) {
                logger.error("cannot call onSessionCreated ?!", e);
            }
        }
    }
    
    /**
     * Binds an adapter to a single topic: beforeConnect refuses any connection for another topic.
     */
    private static abstract class TopicDdeServiceEventAdapter extends DdeServiceEventAdapter {
        protected String servedTopic;

        public TopicDdeServiceEventAdapter(String topic) {
            servedTopic = topic;
        }

        public boolean beforeConnect(String topic, boolean sameApplication) {
            return servedTopic.equals(topic);
        }
    }

    /**
     * Holds the parsed item fields: fields missing from the item stay null, and anything after the
     * third field is ignored.
     */
    private class KeyValueSessionId {
        String key, value, sessionId;
        KeyValueSessionId(String item) {
            StringTokenizer tokenizer = new StringTokenizer(item, SEPARATOR);
            key = tokenizer.nextToken();
            if (tokenizer.hasMoreTokens()) {
                value = tokenizer.nextToken();
                if (tokenizer.hasMoreTokens()) {
                    sessionId = tokenizer.nextToken();
                }
            }
        }
    }
    
    /**
     * Parses timestamp|recipient|campaign|priority|criterion|expiration. Any field that is not
     * reached keeps its default: null, 0 or false.
     */
    private class DRCPCE {
        long date;
        String recipient, campaign, criterion;
        int priority;
        long expiration;
        boolean isWellParsed;
        DRCPCE(String item) {
            StringTokenizer tokenizer = new StringTokenizer(item, SEPARATOR);
            try {
                if (tokenizer.hasMoreTokens()) {
                    // A null result leaves isWellParsed false, so the caller returns NOTPROCESSED.
                    Date dateTime = DateUtil.parseDateTime(tokenizer.nextToken());
                    if (dateTime != null) {
                        date = dateTime.getTime();
                        if(tokenizer.hasMoreTokens()) {
                            recipient = tokenizer.nextToken();
                            if(tokenizer.hasMoreTokens()) {
                                campaign = tokenizer.nextToken();
                                if(tokenizer.hasMoreTokens()) {
                                    priority = Integer.parseInt(tokenizer.nextToken());
                                    // Parsing counts as successful as soon as the priority is
                                    // read, because criterion and expiration are optional.
                                    isWellParsed = true;
                                    if(tokenizer.hasMoreTokens()) {
                                        criterion = tokenizer.nextToken();
                                        if(tokenizer.hasMoreTokens()) {
                                            expiration = Long.parseLong(tokenizer.nextToken());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("Cannot parse " + item, ex);
                // Any exception resets the flag, including one from an expiration field read after
                // the priority. For example, "ts|r|c|x" fails with a NumberFormatException on "x"
                // and is rejected.
                isWellParsed = false;
            }
        }
    }
    
}

package org.ellenix.worker.agent;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.Handshake;
import org.ellenix.messaging.types.ReKeyingNotification;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles requests for a handshake to setup the agent and import the exchanged exports.
 * 
 */
public class HandshakeWorker implements Worker {
    private Handshake msg;

    private final AgentRegister ar;

    private static final Logger LOGGER = LoggerFactory.getLogger(HandshakeWorker.class);

    private final IKnowledgeObjectRegister kor;

    private final IWorkerDispatcher wd;

    /**
     * 
     * @param ar
     *            A reference to the local agent register
     * @param kor
     *            Local KOR
     * @param wd
     *            Workerdispatcher which is used to send the messages
     */
    public HandshakeWorker(final AgentRegister ar, final IKnowledgeObjectRegister kor,
            final IWorkerDispatcher wd) {
        this.ar = ar;
        this.kor = kor;
        this.wd = wd;
    }

    @Override
    public final void run() {
        /*
         * Expected actions:
         * - add register entries of other agent
         */
        if (msg.isResponse()) {
            handleResponse();
        } else {
            handleRequest();
        }
    }

    private void handleRequest() {
        final int mySize = ar.getAllClientIDs().size();
        final int theirSize = msg.getNetworkSize();
        if ((mySize < theirSize) || (mySize == theirSize && ar.getMyId().compareTo(msg.getSourceId()) <= 0)) {

            broadcastRekeyingInfo();
            // set the new rekeying info for this handshake
            ar.setMyGroupId(msg.getNewGroupId());
            ar.setMySymKey(msg.getSymKey());
            // wait for handshake offers again, as this agent must be trusted
            // this will allow us to accept pairwise handshake offers
            ar.setWaitingForHandshakeOffer(true);

            LOGGER.debug("Re-keying done, using groupID {} from {}", msg.getNewGroupId(),
                    msg.getSourceId());
            importAgents();
            // resend our alivePing which acts as a response to the handshake
        } else {
            resendHandshakeForRekeying();
        }
    }

    private void handleResponse() {
        // verify number of agents in the network
        // if we better fit to do the rekeying let the other agent know
        // and broadcast the information about the new symmetric key and groupId
        // otherwise trigger the receiving agent to broadcast the new symKey/groupId
        final int mySize = ar.getAllClientIDs().size();
        final int theirSize = msg.getNetworkSize();
        if ((mySize < theirSize) || (mySize == theirSize && ar.getMyId().compareTo(msg.getSourceId()) <= 0)) {

            broadcastRekeyingInfo();
            // set the new rekeying info for this handshake
            ar.setMyGroupId(msg.getNewGroupId());
            ar.setMySymKey(msg.getSymKey());

            LOGGER.debug("Re-keying done, using groupID {} from {}", msg.getGroupId(),
            msg.getSourceId());
            importAgents();
            // resend our alivePing which acts as a response to the handshake
        } else {
            resendHandshakeForRekeying();
        }

    }

    private void resendHandshakeForRekeying() {
        LOGGER.debug("Other agent ({}) needs to do the re-keying, keeping mine.", msg.getSourceId());
        // other agent should do the rekeying, send also
        // the handshake notification and expect to start with the rekeying thereafter
        final Handshake response = new Handshake(ar);

        // copy the message ids
        response.setId(msg.getId().toString());
        response.setResponse(true);
        response.setSourceId(ar.getMyId());
        response.setDestinationId(msg.getSourceId());
        response.setNetworkSize(ar.getAllClientIDs().size());
        // propose no new sym key and groupId
        response.setSymKey(msg.getSymKey());
        response.setNewGroupId(ar.getMyGroupId());
        response.setGroupId("*");
        wd.send(response);
    }

    private void broadcastRekeyingInfo() {
        final ReKeyingNotification notification = new ReKeyingNotification();
        notification.setDestinationId("BROADCAST");
        notification.setNewGroupId(msg.getNewGroupId());
        notification.setNewSymKey(msg.getSymKey());

        // agents in my group use my old groups sym key
        notification.setGroupId(ar.getMyGroupId());

        // send it three times
        for (int i = 0; i < 3; i++) {
            wd.send(notification);
            try {
                Thread.sleep(1000);
            } catch (final InterruptedException e) {
                LOGGER.warn("Interrupt while broadcasting rekeying information: {}", e.getLocalizedMessage());
            }
        }
    }

    private void importAgents() {
        // add all agents from the received register import to the local one and notify about them
        if (msg.getExportRegister() == null) {
            LOGGER.info("Export register was null.");
            return;
        }
        // set the agent source of this message as authenticating agent
        try {
            LOGGER.info("Authenticating agent: {}", msg.getSourceId());
            kor.setValue("/agentRegister/" + ar.getMyId() + "/authenticatingAgent", "clientRegister",
                    msg.getSourceId());
        } catch (final Exception e) {
            LOGGER.warn("Error while setting this agent's authenticating agent ref: {}", e.getLocalizedMessage());
        }

        LOGGER.debug("Received Handshake msg, trying to import agent register entries");
        final String basePath = "/agentRegister";
        final String requesterId = "clientRegister";
        String regString = msg.getExportRegister();
        // create substrings for every entry, add them to the local register
        int importedAgents = 0;
        try {
            if (regString != null && regString.length() > 0) {
                int index = regString.indexOf("}");
                while (index != -1) {

                    index = regString.indexOf("}");
                    if (index == -1) {
                        break;
                    }
                    // get the string for this entry
                    String entryString = regString.substring(0, index + 1);
                    LOGGER.trace("regstring: {}", regString);
                    LOGGER.trace("entrystring: {}", entryString);
                    regString = regString.substring(index + 1, regString.length());
                    // String (and maybe deserialize) the entry, store the ID

                    // regstring: {1234j12j341=>daemonPid:123;udpPort:88;osgiId:1337;tcpPort:79;family:ip4;addr:123124151}

                    final String agentId = entryString.substring(1, entryString.indexOf("=>"));


                    if (ar.getMyId().equals(agentId)) {
                        continue;
                    }
                    if (ar.containsClient(agentId)) {
                        continue;
                    }

                    // add the new entry
                    boolean locked = false;
                    // lock kor
                    while (!locked) {
                        try {
                            try {
                                kor.lockSubtree(basePath, requesterId);
                                locked = true;
                            } catch (final NodeLockedException e1) {
                                Thread.sleep(200);
                            } catch (final ChildLockedException e1) {
                                Thread.sleep(200);
                            } catch (final ParentLockedException e1) {
                                Thread.sleep(200);
                            } catch (final NoPermissionException e) {
                                LOGGER.warn("Cannot add new agent to register: {}", e.getMessage());
                                return;
                            } catch (final NodeNotExistingException e) {
                                LOGGER.warn("Cannot add new agent to register: {}", e.getMessage());
                                return;
                            }

                        } catch (final InterruptedException e1) {
                            // stopped while waiting for the lock
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    final String[] agentData = entryString.substring(entryString.indexOf("=>") + 2, entryString.length() - 1).split(";");
                    for (final String data : agentData) {
                        final String[] s = data.split(":");

                        if (s[0].equals("ip4addr")) {
                            ar.setTransportIPv4Address(agentId,
                                    (Inet4Address) MessageHandler.deserializeInetAddress(s[1]));
                        } else if (s[0].equals("ip4bc")) {
                            ar.setTransportIPv4BroadcastAddress(agentId,
                                    (Inet4Address) MessageHandler.deserializeInetAddress(s[1]));
                        } else if (s[0].equals("ip6addr")) {
                            ar.setTransportIPv6Address(agentId,
                                    (Inet6Address) MessageHandler.deserializeInetAddress(s[1]));
                        } else if (s[0].equals("ip6mc")) {
                            ar.setTransportIPv6MulticastAddress(agentId,
                                    (Inet6Address) MessageHandler.deserializeInetAddress(s[1]));
                        } else if (s[0].equals("osgiId")) {
                            if (s.length > 1) {
                                try {
                                    ar.setOsgiId(agentId, s[1]);
                                } catch (final Exception e) {
                                    LOGGER.debug("", e);
                                    }
                                }
                         } else if (s[0].equals("udpPort")) {
                             try {
                                 ar.setTransportUDPPort(agentId, Integer.parseInt(s[1]));
                             } catch (final NumberFormatException e) {
                                 LOGGER.debug("Couldn't parse udp port integer '{}': {}", s[1], e.getMessage());
                                }
                         } else if (s[0].equals("tcpPort")) {
                             try {
                                 ar.setTransportTCPPort(agentId, Integer.parseInt(s[1]));
                             } catch (final NumberFormatException e) {
                                 LOGGER.debug("Couldn't parse tcp port integer '{}': {}", s[1], e.getMessage());
                                }
                         } else if (s[0].equals("addr")) {
                            final InetAddress address = MessageHandler.deserializeInetAddress(s[1]);
                            // only IPv4 addresses are used as transport endpoints here
                            if (address instanceof Inet4Address) {
                                ar.setTransportIPv4Address(agentId, (Inet4Address) address);
                            }
                        }

                    }
                    importedAgents++;
                }
            }
        } finally {
            // unlock again, also when an entry could not be imported
            try {
                kor.unlockSubtree(basePath, requesterId);
            } catch (final ParentLockedException e1) {
                LOGGER.warn("Cannot unlock previous lock on the agenregister.");
            } catch (final NoPermissionException e1) {
                LOGGER.warn("Cannot unlock previous lock on the agenregister.");
            } catch (final NodeNotExistingException e1) {
                LOGGER.warn("Cannot unlock previous lock on the agenregister.");
            }
        }
        LOGGER.debug("Imported the agent register with {} entries, local register now has {} entries.",
                importedAgents, ar.getAllClientIDs().size());
        // send a ping to notify the other agents of the newly exchanged information
        wd.send(ar.getAlivePing());
    }

    @Override
    public final void setTask(final Message task) {
        if (task instanceof Handshake) {
            msg = (Handshake) task;
        } else {
            throw new IllegalArgumentException("Worker got unsupported task class: "
                    + task.getClass());
        }

    }

}

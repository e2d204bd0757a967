package org.ellenix.core.services;

import java.util.TimerTask;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.types.KORUpdateRequest;

/**
 * Asks another agent once for the structure updates of its KOR subtree since the version of the
 * local copy; the answer (a RemoteKORUpdate) replaces the copy.
 */
public class RemoteUpdateTimer extends TimerTask {
	private final String agentId;
	private final long sinceId;
	private final AgentRegister ar;
	private final IWorkerDispatcher wd;

	public RemoteUpdateTimer(final String agentId, final long sinceId, final AgentRegister ar,
			final IWorkerDispatcher wd) {
		this.agentId = agentId;
		this.sinceId = sinceId;
		this.ar = ar;
		this.wd = wd;
	}

	@Override
	public void run() {
		try {
			final KORUpdateRequest request = new KORUpdateRequest();
			request.setSinceId(sinceId);
			request.setSourceId(ar.getMyId());
			request.setSourceAddress(ar.getTransportAddress(ar.getMyId()));
			request.setGroupId(ar.getMyGroupId());
			request.setDestinationId(agentId);
			request.setDestinationAddress(ar.getTransportAddress(agentId));
			wd.send(request);
		} finally {
			// a later ping with another version may start a new request
			AgentHandler.getInstance().removeKORUpdateTimer(agentId);
		}
	}
}

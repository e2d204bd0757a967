/*
 * Maps requests under one virtual node to the ModelRepository singleton. getModelId turns an
 * address into a model id; get and set ignore addresses that lack the "<node>/get/" or
 * "<node>/set/" prefix. A missing model is answered with text, not an exception.
 */
package org.ellenix.core.services;

import org.ellenix.connector.IVirtualNodeHandler;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.kor.modelrepository.ModelRepository;

/**
 * Serves the central model repository's virtual node: "<node>/get/<modelId>" returns the model XML,
 * "<node>/set/<modelId>" stores one.
 */
public class ModelRepositoryService implements IVirtualNodeHandler {
	private final String nodeAddress;

	public ModelRepositoryService(final String nodeAddress) {
		this.nodeAddress = nodeAddress;
	}

	@Override
	public String get(final String address, final String accessId) {
		final String modelId = getModelId(address, "get");
		if (modelId == null) {
			return null;
		}
		try {
			return ModelRepository.getInstance().getModel(modelId);
		} catch (final ModelNotFoundException e) {
			return "Model not found: " + modelId;
		}
	}

	@Override
	public void set(final String address, final String value, final String userId) {
		final String modelId = getModelId(address, "set");
		if (modelId != null) {
			ModelRepository.getInstance().storeModel(modelId, value);
		}
	}

	/** The model id ("/..." form) of "<node>/<operation>/<modelId>", else null. */
	private String getModelId(final String address, final String operation) {
		final String prefix = nodeAddress + "/" + operation;
		// For node "/a/models" and address "/a/models/get/x/y", the prefix is "/a/models/get" and
		// the result is "/x/y". "/a/models/get" alone gives null.
		return address.startsWith(prefix + "/") ? address.substring(prefix.length()) : null;
	}
}

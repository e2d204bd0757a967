package org.ellenix.kor.modelrepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.ellenix.config.DssosGlobals;
import org.ellenix.exceptions.ModelNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The models the KOR builds subtrees from, by id ("basic/number" and "/basic/number" are the same id). Models stored
 * at run time live in {@code <home>/models/<id>.xml} and come before the shipped ones (classpath
 * {@code /models/<id>.xml}).
 */
public final class ModelRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(ModelRepository.class);

	private static ModelRepository instance;

	private ModelRepository() {
	}

	public static synchronized ModelRepository getInstance() {
		if (instance == null) {
			instance = new ModelRepository();
		}
		return instance;
	}

	private static String normalise(final String modelId) {
		return modelId.replaceAll("^/+", "");
	}

	private static File storedFile(final String modelId) {
		return new File(DssosGlobals.getHomeDirectory(), "models/" + normalise(modelId) + ".xml");
	}

	/**
	 * @return the model's XML, a stored model exactly as it was stored
	 */
	public String getModel(final String modelId) throws ModelNotFoundException {
		try {
			final File stored = storedFile(modelId);
			if (stored.isFile()) {
				return FileUtils.readFileToString(stored, StandardCharsets.UTF_8);
			}
			try (InputStream shipped = ModelRepository.class.getResourceAsStream("/models/" + normalise(modelId)
					+ ".xml")) {
				if (shipped != null) {
					return new String(shipped.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		} catch (IOException e) {
			LOGGER.warn("Cannot read model {}: {}", modelId, e.getMessage());
		}
		throw new ModelNotFoundException("The model " + modelId + " is unknown.");
	}

	public void storeModel(final String modelId, final String modelXml) {
		try {
			FileUtils.writeStringToFile(storedFile(modelId), modelXml, StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOGGER.warn("Cannot store model {}: {}", modelId, e.getMessage());
		}
	}

	/** Removes a stored model; unknown ids are ignored. */
	public void removeModel(final String modelId) {
		FileUtils.deleteQuietly(storedFile(modelId));
	}
}

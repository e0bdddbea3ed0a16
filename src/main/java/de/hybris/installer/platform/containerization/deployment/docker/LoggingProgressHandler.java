/*
 * Turns Docker client progress messages into SLF4J log lines: errors are rethrown as
 * DockerException, progress updates go to DEBUG, and everything else goes to INFO.
 */
package de.hybris.installer.platform.containerization.deployment.docker;

import com.spotify.docker.client.ProgressHandler;
import com.spotify.docker.client.exceptions.DockerException;
import com.spotify.docker.client.messages.ProgressMessage;

import org.slf4j.Logger;

public class LoggingProgressHandler implements ProgressHandler {

	private Logger logger;

	public LoggingProgressHandler(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void progress(ProgressMessage message) throws DockerException {
		// Rethrowing makes the caller's Docker operation fail instead of only logging the error.
		if (message.error() != null) {
			throw new DockerException(message.error());
		} else if (message.progressDetail() != null && message.status() != null) {
			// Progress updates are logged on DEBUG
			final String messageStr = String.format("Image id: %s; %s %s", message.id(), message.status(),
					message.progress() == null ? "" : message.progress());
			logger.debug(messageStr);
		} else {
			String value = message.stream();
			if (value != null) {
				// Strips one trailing newline from the stream text.
				value = value.replaceFirst("\n$", "");
			} else {
				value = message.status();
			}
			if (value == null) {
				// Falls back to the whole message text when neither stream nor status is set.
				value = message.toString();
			}
			logger.info(value);
		}
	}
}

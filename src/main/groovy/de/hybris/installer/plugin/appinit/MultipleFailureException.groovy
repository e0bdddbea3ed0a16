/*
 * Groups several throwables under one message; its string form ignores the message and prints each
 * throwable on its own line inside brackets.
 */
package de.hybris.installer.plugin.appinit

class MultipleFailureException extends Exception
{
	private final List<Throwable> exceptions


	MultipleFailureException(final String message, List<Throwable> exceptions)
	{
		super(message)
		// The list is kept as passed, so later changes to the caller's list show up here.
		this.exceptions = exceptions
	}

	List<Throwable> getExceptions()
	{
		return exceptions
	}

	@Override
	String toString() {
		return buildMessage()
	}

	private String buildMessage()
	{
		StringBuilder sb = new StringBuilder()
		sb.append("MultipleFailureException")
		sb.append("{exceptions=").append('[\n')
		for (final Throwable exception : exceptions)
		{
			sb.append(exception.toString()).append('\n')
		}
		sb.append(']}')
		return sb.toString()
	}
}

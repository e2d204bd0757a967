/*
 * Exposes knowledge-register operations and agent control as OSGi console commands: each public
 * underscore method gathers the interpreter's arguments into an array and hands it to a private
 * worker method. Every worker method first records the reconstructed command line in a bounded
 * history. It then checks the argument count, logging the help text and returning when too few are
 * given. The add, set and get commands run against the register under the current executor ID,
 * which su replaces and which starts as the knowledge handler's ID. All output, including results
 * and failures, goes to the logger rather than back to the interpreter.
 */
package org.ellenix.utils.console;

import java.util.LinkedList;
import java.util.List;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.knowledgehandler.KnowledgeHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ELLENIXCommandProvider implements CommandProvider {
	/**
	 * Upper bound checked before each insert in addToHistory; because removal happens only when
	 * the size exceeds it, the history settles at 10 entries.
	 */
	private static final int HIST_SIZE = 9; // 0..9

	private static final Logger LOGGER = LoggerFactory.getLogger(Console.class);
	/**
	 * Replaced by su with its first argument exactly as given, without checking it against the
	 * special IDs.
	 */
	private String executorId = KnowledgeHandler.HANDLER_ID;
	/**
	 * Oldest command first, latest last; trimmed only by addToHistory.
	 */
	private final LinkedList<String> commandHistory;
	private final BundleContext context;
	private final IKnowledgeObjectRegister kor;
	/**
	 * Built once in the static block and afterwards only read, by printSpecialIds.
	 */
	private static final StringBuffer specialIds;
	static {
		specialIds = new StringBuffer("Special IDs:\n");
		specialIds.append("AgentHandler: ");
		specialIds.append("_AgentHandler");
		specialIds.append("\n");
		specialIds.append("KnowledgeHandler: ");
		specialIds.append("_KnowledgeHandler");
	}

	public ELLENIXCommandProvider(final BundleContext context, final IKnowledgeObjectRegister myKor) {
		this.kor = myKor;
		this.commandHistory = new LinkedList<String>();
		this.context = context;
	}

	/**
	 * gracefully shuts down the agent
	 * 
	 * @param ci
	 */
	public void _shutdown(final CommandInterpreter ci) {
		// _shutdown and _exit are aliases; both end in stop(), which stops this bundle.
		stop();
	}

	/**
	 * gracefully shuts down the agent
	 * 
	 * @param ci
	 */
	public void _exit(final CommandInterpreter ci) {
		stop();
	}

	private void stop() {
		try {
			// Stops the bundle that owns this context; a BundleException is only logged as a
			// warning, so the command returns normally.
			this.context.getBundle().stop();
		} catch (final BundleException e) {
			LOGGER.warn(e.getMessage());
		}
	}

	/**
	 * changes the ID with what all KOR operations are executed
	 * 
	 * @param ci
	 */
	public void _su(final CommandInterpreter ci) {
		final List<String> params = new LinkedList<String>();
		String arg = null;
		// nextArgument returns null once the input is used up, so every remaining token is
		// collected; _add, _set and _get use the same collect-then-delegate loop.
		while ((arg = ci.nextArgument()) != null) {
			params.add(arg);
		}

		final String[] args = params.toArray(new String[0]);
		this.changeId(args);
	}

	private void changeId(final String[] params) {
		final StringBuffer buffer = new StringBuffer("su");
		for (int i = 0; i < params.length; i++) {
			buffer.append(" ");
			buffer.append(params[i]);
		}
		// Recorded before the length check, so an su with no arguments still appears in the
		// history.
		this.addToHistory(buffer.toString());

		if (params.length < 1) {
			LOGGER.info(this.getHelp());
			return;
		}

		// Arguments after the first are ignored; e.g. 'su _AgentHandler x' sets the ID to
		// _AgentHandler.
		this.executorId = params[0];
	}

	/**
	 * prints the special IDs that have access to the kor
	 * 
	 * @param ci
	 *            command interpreter
	 */
	public void _special_ids(final CommandInterpreter ci) {
		this.printSpecialIds();
	}

	/**
	 * adds k. to the kor
	 * @param ci
	 */
	public void _add(final CommandInterpreter ci) {
		final List<String> params = new LinkedList<String>();
		String arg = null;
		while ((arg = ci.nextArgument()) != null) {
			params.add(arg);
		}

		final String[] args = params.toArray(new String[0]);
		this.addSerialized(args);
	}	
	
	
	private void addSerialized(final String[] params) {
		StringBuffer buf = new StringBuffer("add");
		for (int i = 0; i < params.length; i++) {
			buf.append(' ');
			buf.append(params[i]);
		}
		this.addToHistory(buf.toString());

		// Needs an address and at least one model token.
		if (params.length < 2) {
			LOGGER.info(this.getHelp());
			return;
		}

		// The model may arrive split into several tokens, which are rejoined with single spaces:
		// for 'add a.b {x: 1}' the tokens are a.b, {x: and 1}, giving the model '{x: 1}'.
		String model = params[1];
		buf = new StringBuffer();
		if (params.length > 2) {
			for (int i=2; i < params.length; i++) {
				buf.append(' ');
				buf.append(params[i]);
			}
		}
		
		model += buf.toString();
		
		try {
			// params[0] is the target address; each register exception is caught and logged as a
			// warning, so no failure reaches the console as an exception.
			this.kor.addSubtreeFromSerialized(params[0], this.executorId, model);
		} catch (final NodeLockedException e) {
			LOGGER.warn("Cannot add subtree, node is locked");
		} catch (final NoPermissionException e) {
			LOGGER.warn("cannod add subtree, no permission");
		} catch (final NodeNotExistingException e) {
			LOGGER.warn("Cannot add subtree, node does not exist");
		} catch (final RequiredDataMissingException e) {
			LOGGER.warn("Cannot add subtree, required data missing: {}",
					e.getMessage(), e);
		} catch (final ParentLockedException e) {
			LOGGER.warn("Cannot add subtree, parent node is locked: " + e);
		} catch (final ParentNotExistingException e) {
			LOGGER.warn("Cannot add subtree, the parent address doesn't exist: " + e);
		} catch (final ChildLockedException e) {
			LOGGER.warn("Cannot add subtree, a child node is locked: " + e);
		}
	}
	
	
	private void printSpecialIds() {
		// Even this read-only command is recorded in the history.
		this.addToHistory("special_ids");
		LOGGER.info(specialIds.toString());
	}

	/**
	 * prints the command history
	 * 
	 * @param ci
	 */
	public void _history(final CommandInterpreter ci) {
		this.printHistory();
	}

	private void printHistory() {
		// Added before printing, so the output always ends with this history command itself, and
		// with a full history the oldest entry is already gone.
		this.addToHistory("history");
		final StringBuffer history = new StringBuffer();
		for (final String cmd : this.commandHistory) {
			history.append(cmd);
			history.append('\n');
		}
		LOGGER.info(history.toString());
	}

	public void _set(final CommandInterpreter ci) {
		final List<String> params = new LinkedList<String>();
		String arg = null;
		while ((arg = ci.nextArgument()) != null) {
			params.add(arg);
		}

		final String[] args = params.toArray(new String[0]);
		this.set(args);
	}

	private void set(final String[] params) {
		StringBuffer buffer = new StringBuffer("set");
		for (int i = 0; i < params.length; i++) {
			buffer.append(" ");
			buffer.append(params[i]);
		}
		this.addToHistory(buffer.toString());

		if (params.length < 1) {
			LOGGER.info(this.getHelp());
			return;
		}

		String value;
		// Any count other than exactly two yields an empty value: 'set a.b' and 'set a.b x y' both
		// write '' to a.b.
		if (params.length != 2) {
			value = "";
		} else {
			value = params[1];
		}
		String address = params[0];
		try {
			LOGGER.info("Setting {} to {}", address, value);
			// The info line is logged before the write, so it appears even when the write then
			// fails with one of the exceptions below.
			this.kor.setValue(address, this.executorId, value);
		} catch (final NodeLockedException e) {
			LOGGER.warn("Cannot write to {}, because it is locked.", address);
		} catch (final NoPermissionException e) {
			LOGGER.warn("Current ID {} has no rights to write {}", this.executorId,
					address);
		} catch (final NodeNotExistingException e) {
			LOGGER.warn("Cannot write to {}, the node doesn't exist.",
					address);
		}

	}

	public void _get(final CommandInterpreter ci) {
		final List<String> params = new LinkedList<String>();
		String arg = null;
		while ((arg = ci.nextArgument()) != null) {
			params.add(arg);
		}

		final String[] args = params.toArray(new String[0]);
		this.get(args);
	}

	private void get(final String[] params) {
		StringBuffer buffer = new StringBuffer("get");
		for (int i = 0; i < params.length; i++) {
			buffer.append(" ");
			buffer.append(params[i]);
		}
		this.addToHistory(buffer.toString());

		if (params.length < 1) {
			LOGGER.info(this.getHelp());
			return;
		}

		String address = params[0];
		try {
			// Reads the node or subtree at params[0] as a string under the current executor ID;
			// any further arguments are ignored.
			final String result = this.kor.get(address, this.executorId);
			LOGGER.info(result);
		} catch (final NoPermissionException e) {
			LOGGER.warn("The ID: {} has no rights to read {}", this.executorId,
					address);
		} catch (final NodeNotExistingException e) {
			LOGGER.warn("Cannot read {}, the node doesn't exist.", address);
		} catch (final NodeLockedException e) {
			LOGGER.warn("Cannot access the node because it is locked: "
					+ e.getMessage());
		}
	}

	/**
	 * Appends a command to the history, dropping the oldest entry once the
	 * history is full.
	 */
	public final void addToHistory(final String cmd) {
		// Trace: with 9 entries, 9 > 9 is false, so the tenth is appended; with 10 entries the
		// oldest is removed first, keeping the size at 10.
		if (this.commandHistory.size() > HIST_SIZE) {
			this.commandHistory.removeFirst();
		}
		this.commandHistory.addLast(cmd);
	}

	@Override
	public final String getHelp() {
		// The same text is also logged by every command that receives too few arguments.
		final StringBuffer help = new StringBuffer();
		help.append("Available ELLENIX commands:\n");
		help.append("get <address> \t #read a node/(sub)tree\n");
		help.append("set <address> [value] \t #write a nodevalue,");
		help.append(" if [value] is omitted it will be set to ''\n");
		help.append("su <id> \t #change the curren used ID\n");
		help.append("special_ids \t #show a list of the handler-IDs that"
				+ " have access to the kor\n");
		help.append("history \t #prints the command history"
				+ "(max. 10), latest command last\n");
		help.append("shutdown/exit \t #stop the agent\n");
		help.append("add <address> <model> \t add knowledge to the kor\n");
		return help.toString();
	}
}

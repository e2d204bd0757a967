package org.ellenix.utils.console;

import ch.qos.logback.classic.Level;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import jline.TerminalFactory;
import jline.console.ConsoleReader;
import jline.console.completer.StringsCompleter;
import jline.console.history.FileHistory;

import org.apache.commons.io.IOUtils;
import org.ellenix.config.CommentedProperties;
import org.ellenix.connector.Connector;
import org.ellenix.core.Core;
import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.exceptions.ParentNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.VslException;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.statistic.MeasurementHandler;
import org.ellenix.statistic.PeriodicSamplingTask;
import org.ellenix.statistic.Statistic;
import org.ellenix.statistic.StatisticsManager;
import org.ellenix.statistic.TrafficCounter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a pseudo-shell to interact with the agent.
 * 
 */
public class Console implements Runnable
{
  private static final Logger LOGGER = LoggerFactory.getLogger(Console.class);

  private final String statusLine;
  private String executorId = "system";

  private boolean shutdown = false;

  private final IKnowledgeObjectRegister kor;
  private final Core core;
  private String workingDirectory;
  private final String majorVersion = "0.2";

  private Connector connector = null;
  private final ConsoleReader console;
  private final FileHistory fileHistory;
  private String dumpNextOutputToThisFile;

  /**
   * Create a new console
   * 
   * @param c
   *          Core object for access to agent-internal functions and the KOR
   * @throws IOException
   * @throws VslException
   */
  public Console(final Core c) throws IOException, VslException
  {
    console = new ConsoleReader();

    // The history persists across runs in ellenix/myHistory.txt under the user's home directory.
    final File historyFile = new File(System.getProperty("user.home")
        + File.separator + "ellenix" + File.separator + "myHistory.txt");
    fileHistory = new FileHistory(historyFile);
    console.setHistory(fileHistory);

    // disable expansion of history events (e.g. '!') in user input
    console.setExpandEvents(false);

    String buildString = "";
    kor = c.getKor();
    core = c;
    workingDirectory = "/";
    updatePromptDirectory();
    initCommandList();

    // get build string
    final ClassLoader loader = Console.class.getClassLoader();
    final InputStream in = loader.getResourceAsStream("version.properties");
    // Without version.properties, the status line carries only the major version.
    if (in != null)
    {
      final Properties prop = new CommentedProperties();
      prop.load(in);
      in.close();
      buildString = "." + prop.getProperty("build.version");
    }

    statusLine = "Agent Console " + majorVersion + buildString
        + ". Running Agent '" + core.getMyAgentID() + "'";

    dumpNextOutputToThisFile = null;

    // init connector and register service
    connector = new Connector();
    // The console registers itself with the connector as service "console" at "/services/console".
    // get and set go through this connector.
    connector.registerService("console", "/services/console");

  }

  /**
   * Initializes the list of the commands known to the JLine completer.
   */
  private void initCommandList()
  {
    // The entries with the agent ID let tab completion offer the local agent's root directly. The
    // list does not include "locks" or "h", though both are handled in run().
    final String[] toComplete =
    {
        "get", "getL", "set", "setL", "add", "search", "cd", "ls", "lsL", "su",
        "loglevel", "ll", "shutdown", "quit", "exit", "bye", "q", "clear",
        "reader", "writer", "addReader", "addReaderR", "addWriter",
        "addWriterR", "removeReader", "removeReaderR", "removeWriter",
        "removeWriterR", "special-ids", "stat", "saveSamples", "history", "rm",
        "gid", "cd " + core.getMyAgentID(), "get " + core.getMyAgentID(),
        "getL " + core.getMyAgentID(), "set " + core.getMyAgentID(),
        "setL " + core.getMyAgentID(), "ls " + core.getMyAgentID(),
        "lsL " + core.getMyAgentID()
    };

    console.addCompleter(new StringsCompleter(toComplete));
  }

  /**
   * Writes one message to the console, or to the redirect file if one was set for this call.
   * IOExceptions are logged and not rethrown, so a failed write never stops the command loop.
   */
  private void output(final String what)
  {
    try
    {
      if (dumpNextOutputToThisFile == null)
      {
        console.println(what);
      } else
      {
        // fail-safe, correct file name
        final String fileName = dumpNextOutputToThisFile.replaceAll(
            "[^A-Za-z0-9.#+_]", "-");
        console.print("Writing output to file " + fileName + "...");
        final FileWrite f = new FileWrite(fileName);
        f.append(what);
        f.closeFile();
        console.println(" done.");
        // The target is cleared only after a successful write. If the write fails, the next output
        // tries the same file again.
        dumpNextOutputToThisFile = null;
      }

    } catch (final IOException e)
    {
      LOGGER.warn("Could not output {}.", what);
      e.printStackTrace();
    }
  }

  /**
   * Runs the infinite loop for command parsing and execution
   */
  @Override
  public final void run()
  {
    output(statusLine + ". Enter help for help.");
    output("Press [return] or enter help for help...");

    String line = null;
    try
    {
      while (!shutdown)
      {
        line = console.readLine();
        if (line == null)
        {
          // end of input (closed terminal, finished pipe) stops the console like quit
          line = "quit";
        }
        /*
         * This pattern matches whitespace that is followed by either an even
         * number of "'s or no "'s at all: matches a b c
         * "d e" But not: a" b "cde f"
         */
        final Pattern pattern = Pattern
            .compile("\\s(?=(?:([^\"]*\"[^\"]*\"[^\"]*)*|[^\"]*)$)");
        // An empty input line yields one empty token. It matches no command, so help is shown, as
        // the startup message promises.
        String[] params = pattern.split(line);

        // Strip starting and ending "?
        for (int i = params.length - 1; i >= 0; i--)
        {
          params[i] = params[i].replaceAll("^\"|\"$", "");
        }

        // Check for > signal of output
        if (params.length >= 3
            && params[params.length - 2].equals(">"))
        {
          // The target is used by the next output() call only, which clears it. A command that
          // prints several lines writes only its first line to the file. A command that prints
          // nothing leaves the target set for the following command.
          dumpNextOutputToThisFile = params[params.length - 1];
          final String[] temp = new String[params.length - 2];
          for (int i = 0; i < params.length - 2; i++)
          {
            temp[i] = params[i];
          }
          params = temp;
        }

        // history returns null if it only printed the history, otherwise the
        // recalled command is parsed and executed
        if ((params.length > 0)
            && ("history".equals(params[0]) || "h".equals(params[0])))
        {
          line = history(params);
          // if local command, then continue,
          if (line == null)
          {
            continue;
          }
          // otherwise parse and execute the recalled command, its quotes stripped as above
          params = pattern.split(line);
          for (int i = params.length - 1; i >= 0; i--)
          {
            params[i] = params[i].replaceAll("^\"|\"$", "");
          }
        }

        // shut down if the user enters shutdown, exit, quit, q or bye
        if ("shutdown".equals(params[0]) || "exit".equals(params[0])
            || "quit".equals(params[0]) || "q".equals(params[0])
            || "bye".equals(params[0]))
        {
          output("Shutting down...");
          fileHistory.flush();
          shutdown();
          break;
        } else if ("get".equals(params[0]) || "ls".equals(params[0]))
        {
          get(params);
        } else if ("getL".equals(params[0]) || "lsL".equals(params[0]))
        {
          getLocal(params);
        } else if ("set".equals(params[0]))
        {
          set(params);
        } else if ("setL".equals(params[0]))
        {
          setLocal(params);
        } else if ("cd".equals(params[0]))
        {
          changeWorkingDirectory(params);
        } else if ("su".equals(params[0]))
        {
          changeId(params);
        } else if ("special-ids".equals(params[0]))
        {
          printSpecialIds();
        } else if ("add".equals(params[0]))
        {
          addSerialized(params);
        } else if ("stat".equals(params[0]))
        {
          printStatistics();
        } else if ("saveSamples".equals(params[0]))
        {
          saveSamples(params);
        } else if ("search".equals(params[0]))
        {
          search(params);
        } else if ("loglevel".equals(params[0]) || "ll".equals(params[0]))
        {
          setLoglevel(params);
        } else if ("clear".equals(params[0]))
        {
          console.clearScreen();
        } else if ("rm".equals(params[0]))
        {
          removeSubtree(params);
        } else if ("locks".equals(params[0]))
        {
          printLocks();
        } else if ("gid".equals(params[0]))
        {
          printGroupId();
        } else if ("reader".equals(params[0]))
        {
          reader(params);
        } else if ("writer".equals(params[0]))
        {
          writer(params);
        } else if ("addReader".equals(params[0]))
        {
          addReader(params, false);
        } else if ("addWriter".equals(params[0]))
        {
          addWriter(params, false);
        } else if ("removeReader".equals(params[0]))
        {
          removeReader(params, false);
        } else if ("removeWriter".equals(params[0]))
        {
          removeWriter(params, false);
        } else if ("addReaderR".equals(params[0]))
        {
          addReader(params, true);
        } else if ("addWriterR".equals(params[0]))
        {
          addWriter(params, true);
        } else if ("removeReaderR".equals(params[0]))
        {
          removeReader(params, true);
        } else if ("removeWriterR".equals(params[0]))
        {
          removeWriter(params, true);
        } else
        {
          showhelp();
        }
      }
    } catch (final IOException e)
    {
      e.printStackTrace();
    } finally
    {
      // The terminal is restored on every exit path, including after an IOException, so the shell
      // is not left in the console's raw mode.
      try
      {
        TerminalFactory.get().restore();
      } catch (final Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Print the current locks of modification of the KOR.
   */
  private void printLocks()
  {
    output(kor.getCurrentLockOverview());
  }

  /**
   * Print the id of the group this agent is in.
   */
  private void printGroupId()
  {
    output(core.getAgentRegister().getMyGroupId());
  }

  private void reader(final String[] params)
  {
    String address = ".";
    if (params.length == 2)
    {
      address = params[1];
    }

    // fix partial addresses
    address = assembleAddress(address);

    try
    {
      // Readers are looked up as "system", not as the current su ID. The listing therefore ignores
      // the executor's own read rights.
      final List<String> readers = kor.getReaders(address, "system");
      for (final String reader : readers)
      {
        output(reader);
      }
    } catch (final Exception e)
    {
      output(e.getLocalizedMessage());
    }
  }

  private void writer(final String[] params)
  {
    String address = ".";
    if (params.length == 2)
    {
      address = params[1];
    }

    // fix partial addresses
    address = assembleAddress(address);

    try
    {
      // Writers are looked up as "system", not as the current su ID.
      final List<String> writers = kor.getWriters(address, "system");
      for (final String writer : writers)
      {
        output(writer);
      }
    } catch (final Exception e)
    {
      output(e.getLocalizedMessage());
    }
  }

  /**
   * This method implements the addReader command
   * 
   * @param params
   *          user arguments
   * @param operateOnSubtree
   *          indicator for recursive operation, true = recursive operation
   */
  private void addReader(final String[] params, final boolean operateOnSubtree)
  {
    // Needs the command, address and ID. Any extra tokens are ignored.
    if (params.length < 3)
    {
      output("Not enough parameters!");
      showhelp();
      return;
    }
    String address = params[1];
    address = assembleAddress(address);
    final String readerId = params[2];

    if ((address == null) || address.isEmpty() || (readerId == null)
        || readerId.isEmpty())
    {
      output("Address and reader must both be non-empty!");
      return;
    }

    try
    {
      // The R variants of the command pass true here and apply the change to the whole subtree at
      // the address.
      if (operateOnSubtree)
      {
        kor.addReaderToSubtree(address, executorId, readerId);
      } else
      {
        kor.addReader(address, executorId, readerId);
      }
    } catch (final NodeNotExistingException e)
    {
      output(e.getLocalizedMessage());
    } catch (final NoPermissionException e)
    {
      output(e.getLocalizedMessage());
    } catch (final NodeLockedException e)
    {
      output(e.getLocalizedMessage());
    }

  }

  /**
   * This method implements the addWriter command
   * 
   * @param params
   *          user arguments
   * @param operateOnSubtree
   *          indicator for recursive operation, true = recursive operation
   */
  private void addWriter(final String[] params, final boolean operateOnSubtree)
  {
    if (params.length < 3)
    {
      output("Not enough parameters!");
      showhelp();
      return;
    }
    String address = params[1];
    address = assembleAddress(address);
    final String writerId = params[2];

    if ((address == null) || address.isEmpty() || (writerId == null)
        || writerId.isEmpty())
    {
      output("Address and writer must both be non-empty!");
      return;
    }

    try
    {
      if (operateOnSubtree)
      {
        kor.addWriterToSubtree(address, executorId, writerId);
      } else
      {
        kor.addWriter(address, executorId, writerId);
      }
    } catch (final NodeNotExistingException e)
    {
      output(e.getLocalizedMessage());
    } catch (final NoPermissionException e)
    {
      output(e.getLocalizedMessage());
    } catch (final NodeLockedException e)
    {
      output(e.getLocalizedMessage());
    }

  }

  /**
   * This method implements the removeReader command
   * 
   * @param params
   *          user arguments
   * @param operateOnSubtree
   *          indicator for recursive operation, true = recursive operation
   */
  private void removeReader(final String[] params,
      final boolean operateOnSubtree)
  {
    if (params.length < 3)
    {
      output("Not enough parameters!");
      showhelp();
      return;
    }
    String address = params[1];
    address = assembleAddress(address);
    final String readerId = params[2];

    if ((address == null) || address.isEmpty() || (readerId == null)
        || readerId.isEmpty())
    {
      output("Address and reader must both be non-empty!");
      return;
    }

    try
    {
      if (operateOnSubtree)
      {
        kor.removeReaderFromSubtree(address, executorId, readerId);
      } else
      {
        kor.removeReader(address, executorId, readerId);
      }
    } catch (final NodeNotExistingException e)
    {
      output(e.getLocalizedMessage());
    } catch (final NoPermissionException e)
    {
      output(e.getLocalizedMessage());
    } catch (final NodeLockedException e)
    {
      output(e.getLocalizedMessage());
    }

  }

  /**
   * This method implements the removeWriter command
   * 
   * @param params
   *          user arguments
   * @param operateOnSubtree
   *          indicator for recursive operation, true = recursive operation
   */
  private void removeWriter(final String[] params,
      final boolean operateOnSubtree)
  {
    if (params.length < 3)
    {
      output("Not enough parameters!");
      showhelp();
      return;
    }
    String address = params[1];
    address = assembleAddress(address);
    final String writerId = params[2];

    if ((address == null) || address.isEmpty() || (writerId == null)
        || writerId.isEmpty())
    {
      output("Address and writer must both be non-empty!");
      return;
    }

    try
    {
      if (operateOnSubtree)
      {
        kor.removeWriterFromSubtree(address, executorId, writerId);
      } else
      {
        kor.removeWriter(address, executorId, writerId);
      }
    } catch (final NodeNotExistingException e)
    {
      output(e.getLocalizedMessage());
    } catch (final NoPermissionException e)
    {
      output(e.getLocalizedMessage());
    } catch (final NodeLockedException e)
    {
      output(e.getLocalizedMessage());
    }

  }

  /**
   * This function reads the addressed part of the local KOR.
   * 
   * @param params
   *          String containing user command,
   *          params[1] = address
   */
  private void getLocal(final String[] params)
  {
    String address = ".";
    if (params.length == 2)
    {
      address = params[1];
    }

    // fix partial addresses
    address = assembleAddress(address);

    try
    {
      output(kor.getPrettyPrint(address, executorId));
    } catch (final NoPermissionException e)
    {
      output("The ID: " + executorId + " has no rights to read " + address);
    } catch (final NodeNotExistingException e)
    {
      output("Cannot read " + address + ", node does not exist.");
    } catch (final NodeLockedException e)
    {
      output("Cannot access the node because it is locked: " + e.getMessage());
    }

  }

  /**
   * This function reads the addressed part of the KOR. The address
   * information may point to values that are stored on other agents.
   * Thus correct reading of relative addresses requires checking,
   * if the user wants to access values on this particular agent or
   * other agents.
   * If address=".":
   * ==> get value at current working directory
   * If address=".."
   * ==> get value at parent directory
   * If address ="~"
   * ==> get value at address of this agent, e.g. /agent_foo
   * 
   * @param params
   *          String containing user command,
   *          params[1] = address
   */
  private void get(final String[] params)
  {
    String address = ".";
    // The argument is read only when there is exactly one. With none or with extra arguments, the
    // working directory "." is used.
    if (params.length == 2)
    {
      address = params[1];
    }

    // fix partial addresses
    address = assembleAddress(address);

    try
    {
      if (connector == null)
      {
        System.err
            .println("Cannot resolve remote get request, the connector could not be initialized, serving lokal only:");
        output(kor.getPrettyPrint(address, executorId));
      } else
      {

        String result = connector.get(address, executorId);
        if (result != null)
        {
          // Insert a line break before each tag except the first one to get
          // every node on a separate line.
          result = result.replaceAll("<", "\n<").replaceFirst("\n<", "<");
          output(result);
        } else
        {
          // A null result from the connector is reported as a timeout.
          output("Didn't receive result in time");
        }
      }
    } catch (final VslException e)
    {
      // specific error printing
      System.err.println(e.getMessage());
    }
  }

  /**
   * Parse console line and write user-value to the local KOR, directly using
   * the {@link IKnowledgeObjectRegister} to modify and control locking of
   * addressed part.
   * If address=".":
   * ==> set value at current working directory
   * If address=".."
   * ==> set value at parent directory
   * If address ="~"
   * ==> set value at address of this agent, e.g. /agent_foo
   * 
   * @param params
   *          String containing user command,
   *          params[1] = address,
   *          params[2] = new value
   */
  private void setLocal(final String[] params)
  {
    if (params.length < 2)
    {
      output("Not enough parameters!");
      showhelp();
      return;
    }

    String value = "";
    if (params.length > 2)
    {
      // params[2] has already had its outer quotes stripped in run(). Stripping again only removes
      // one more pair.
      value = params[2].replaceAll("^\"|\"$", "");
    }

    String address = params[1];

    // fix partial addresses
    address = assembleAddress(address);

    try
    {
      output("Setting " + address + " to " + value);
      kor.setValue(address, executorId, value);
    } catch (final NodeLockedException e)
    {
      output("Cannot write to " + address + ", because it is locked.");
    } catch (final NoPermissionException e)
    {
      output("Current ID " + executorId + " has no rights to write " + address);
    } catch (final NodeNotExistingException e)
    {
      output("Cannot write to " + address + ", the node does not exist.");
    }
  }

  /**
   * Parse console line and write user-value to KOR, using the connector to
   * modify and control locking of addressed part. The address information may
   * point to values that are stored
   * on other agents.
   * Thus correct writing of relative addresses requires checking,
   * if the user wants to change values on this particular agent or
   * other agents.
   * If address=".":
   * ==> set value at current working directory
   * If address=".."
   * ==> set value at parent directory
   * If address ="~"
   * ==> set value at address of this agent, e.g. /agent_foo
   * 
   * @param params
   *          String containing user command,
   *          params[1] = address,
   *          params[2] = new value
   */
  private void set(final String[] params)
  {
    if (params.length < 2)
    {
      output("Not enough parameters!");
      showhelp();
      return;
    }

    String address = params[1];

    // fix partial addresses
    address = assembleAddress(address);

    String value = "";
    if (params.length > 2)
    {
      // An omitted value sets the node to the empty string.
      value = params[2];
    }

    try
    {
      if (connector == null)
      {
        System.err
            .println("Cannot resolve remote set request, the connector could not be initialized.");
      } else
      {
        output("Setting remote data...");
        connector.set(address, value, executorId);
      }
    } catch (final VslException e)
    {
      System.err.println("Could not set remote knowledge, error was: "
          + e.getMessage());
    }
  }

  /**
   * Parse console line and change console prompt accordingly
   * 
   * @param params
   *          String containing the user command
   *          params[1] = new working directory
   */
  private void changeWorkingDirectory(final String[] params)
  {
    if (params.length < 2)
    {
      output("Not enough parameters!");
      showhelp();
      return;
    }

    final String address = params[1];

    // test if node exists
    String newWorkingDirectory = assembleAddress(address);
    // The node is probed with a read as the current executor. Any failure, including missing
    // rights, keeps the old directory, and the prompt is refreshed either way.
    try
    {
      kor.get(newWorkingDirectory, executorId);
    } catch (final Exception e)
    {
      output(newWorkingDirectory + " is not accessible for " + executorId
          + ".");
      // reset working directory
      newWorkingDirectory = workingDirectory;
    }
    workingDirectory = newWorkingDirectory;
    updatePromptDirectory();
  }

  private void updatePromptDirectory()
  {
    // Prompt format, e.g. "system@ag: /a/b % ".
    final String prompt = executorId + "@" + core.getMyAgentID() + ": "
        + workingDirectory + " % ";
    console.setPrompt(prompt);
  }

  /**
   * Parse the console line and change the current executor ID
   * 
   * @param params
   *          String array containing input from user,
   *          params[1] = new ID
   */
  private void changeId(final String[] params)
  {
    if (params.length < 2)
    {
      output("Not enough parameters!");
      showhelp();
      return;
    }

    // Any string is accepted as the new ID, with no check. All later KOR calls from this console
    // run with this ID's rights.
    executorId = params[1];
    updatePromptDirectory();
  }

  /**
   * Parse the console line and perform an search query on the KOR
   * 
   * @param params
   *          String array containing input from user
   *          params[1] = type
   *          params[2] = address
   */
  private void search(final String[] params)
  {
    if (params.length < 2)
    {
      output("Not enough parameters!");
      showhelp();
      return;
    }

    String address = "/";
    String type = "";

    // if an address is specified at all,
    if (params.length >= 3)
    {
      // The search address is used as typed. Unlike the other commands, it is not resolved against
      // the working directory or "~". It defaults to "/".
      address = params[2];
    }

    type = params[1];

    final List<String> result = kor.getAccessibleAddressesOfType(address,
        executorId, type);

    if ((result == null) || result.isEmpty())
    {
      output("No results for type " + type + " in address " + address);
    } else
    {
      output("Result for type " + type + " in address " + address);
      int counter = 1;
      for (final String node : result)
      {
        // Results are numbered from 1.
        output(counter++ + "\t" + node);
      }
    }

  }

  /**
   * Parse the console line and perform a command history action, such as
   * displaying the history or executing and old command.
   * 
   * @param params
   *          String array containing input from user
   *          params[1] = instruction (int)
   *          an instruction of "3" means to execute the third command of the
   *          history
   * @return The String representation of the recalled command or null if no
   *         special history command was executed.
   */
  private String history(final String[] params)
  {
    int index = -1;
    // "history"
    if (params.length == 2)
    {
      // "history x"
      try
      {
        index = Integer.parseInt(params[1]);
      } catch (final NumberFormatException e)
      {
        // something odd perhaps
        output(e.getLocalizedMessage());
        showhelp();
        return null;
      }
      if (index > 0)
      {
        // yes, this starts at 1
        final String commandFromHistory;
        try
        {
          commandFromHistory = (String) console.getHistory().get(index);
        } catch (final IndexOutOfBoundsException e)
        {
          // no such entry
          output(e.getLocalizedMessage());
          showhelp();
          return null;
        }
        output(console.getPrompt() + commandFromHistory);
        // move it to the end
        console.getHistory().removeLast();
        console.getHistory().add(commandFromHistory);
        return commandFromHistory;
      }
    }
    // print history
    output(console.getHistory().toString());
    return null;
  }

  /**
   * Prints out the special IDs known to the agent that can be used with
   * console commands such as su.
   */
  private void printSpecialIds()
  {
    output("Special IDs:");
    output("AgentHandler: _AgentHandler");
    output("KnowledgeHandler: _KnowledgeHandler");
    output("System: system");
  }

  /**
   * Sets the level of the agent's root logger.
   * 
   * @param params
   *          String array containing user command
   *          params[1] = new log level
   */
  private void setLoglevel(final String[] params)
  {
    if (params.length < 2)
    {
      output("Not enough parameters!");
      showhelp();
      return;
    }

    final String loglevel = params[1];
    // The cast requires logback to be the SLF4J binding; otherwise it throws ClassCastException.
    final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory
        .getLogger(Logger.ROOT_LOGGER_NAME);
    // Logback's toLevel falls back to DEBUG for any name it does not recognise. So a typo lowers
    // the level rather than failing.
    root.setLevel(Level.toLevel(loglevel));
  }

  private void addSerialized(final String[] params)
  {
    if (params.length < 3)
    {
      output("Not enough parameters!");
      showhelp();
      return;
    }
    // The model is params[2] plus every later token, joined with single spaces. "add /a m x y"
    // adds model "m x y" at the resolved "/a".
    String model = params[2];
    final StringBuilder sb = new StringBuilder();
    if (params.length > 3)
    {
      for (int i = 3; i < params.length; i++)
      {
        sb.append(" " + params[i]);
      }
    }
    model += sb.toString();

    String address = params[1];
    // fix partial addresses
    address = assembleAddress(address);

    try
    {
      kor.addSubtreeFromModelID(address, model, executorId);
    } catch (final NodeLockedException e)
    {
      output("Cannot add subtree, node is locked");
    } catch (final NoPermissionException e)
    {
      output("cannod add subtree, no permission");
    } catch (final NodeNotExistingException e)
    {
      output("Cannot add subtree, node does not exist");
    } catch (final ModelNotFoundException e)
    {
      output("Cannot add subtree, model not found: " + e);
    } catch (final ParentLockedException e)
    {
      output("Cannot add subtree, parent node is locked: " + e);
    } catch (final ParentNotExistingException e)
    {
      output("Cannot add subtree, the parent address doesn't exist: " + e);
    } catch (final ChildLockedException e)
    {
      output("Cannot add subtree, a child node is locked: " + e);
    } catch (final RequiredDataMissingException e)
    {
      output("Cannot add subtree, the model is missing required data: " + e);
    } catch (final Exception e)
    {
      output("Error while trying to add subtree: " + e);
    }
  }

  private void removeSubtree(final String[] params)
  {
    if (params.length < 2)
    {
      output("Not enough parameters!");
      showhelp();
      return;
    }
    String address = params[1];
    // fix partial addresses
    address = assembleAddress(address);

    try
    {
      kor.removeSubtree(address, executorId);
    } catch (final NodeLockedException e)
    {
      output("Cannot remove subtree, the node is locked: " + e);
    } catch (final ChildLockedException e)
    {
      output("Cannot remove subtree, a child node is locked: " + e);
    } catch (final NoPermissionException e)
    {
      output("Cannot remove subtree, no permission: " + e);
    } catch (final NodeNotExistingException e)
    {
      output("Cannot remove subtree, the node does not exist: " + e);
    } catch (final ParentLockedException e)
    {
      output("Cannot remove subtree, a parent node is locked: " + e);
    }
  }

  /**
   * Prints the status line and the command summary. This is also the fallback for unknown input
   * and for wrong argument counts.
   */
  private void showhelp()
  {
    // Common commands for agent console
    output(statusLine);
    output("Available commands:");
    output(String.format("%-30s \t %s",
        "get/ls <address>",
        "read a node/(sub)tree"));
    output(String.format("%-30s \t %s", "~", "directory of the local agent ID"));
    output(String.format("%-30s \t %s", ".", "current working directory"));
    output(String.format("%-30s \t %s", "/", "KOR root"));
    output(String.format("%-30s \t %s", "getL/lsL <address>",
        "read data from the LOCAL KOR only"));
    output(String.format("%-30s \t %s", "set <address> [value]",
        "write a nodevalue, if [value] is omitted it will be set to ''"));
    output(String.format("%-30s \t %s", "setL <address> [value]",
        "set raw data in the LOCAL KOR"));
    output(String.format("%-30s \t %s", "set ~/<address> [value]",
        "write a nodevalue, if [value] is omitted it will be set to '', ~ replaces the local agent ID"));
    output(String.format("%-30s \t %s", "su <id>",
        "change the curren used ID"));
    output(String.format("%-30s \t %s", "h",
        "prints the command history(max. 10), latest command last"));
    output(String.format("%-30s \t %s", "h [n]",
        "executes the n-th command from the history"));
    output(String.format("%-30s \t %s", "shutdown/exit/quit/q/bye",
        "stop the agent"));
    output(String.format("%-30s \t %s", "add <address> <model>",
        "add knowledge to the kor"));
    output(String.format("%-30s \t %s", "rm <address>",
        "remove the subtree at <address>"));
    output(String.format("%-30s \t %s", "stat",
        "print the available stats"));
    output(String.format("%-30s \t %s",
        "search <types> [addr]",
        "search for <type> at [addr], if addr is not specified, root is used"));
    output(String.format("%-30s \t %s",
        "loglevel/ll <level>",
        "set the root logger's level to <level>, e.g. debug/info/error"));
    output(String.format("%-30s \t %s",
        "cd <address>",
        "set the working directory to <address>, e.g. '~', '..', '/agent_foobar/test'"));
    output(String.format("%-30s \t %s", "locks",
        "print an overview of current locks"));
    output(String.format("%-30s \t %s", "gid",
        "prints the current Group ID"));
    output(String.format("%-30s \t %s", "reader [address]",
        "lists reader IDs"));
    output(String.format("%-30s \t %s", "writer [address]",
        "lists writer IDs"));
    output(String.format("%-30s \t %s", "addReader <address> <ID>",
        "adds <ID> to readers"));
    output(String.format("%-30s \t %s", "addWriter <address> <ID>",
        "adds <ID> to writers"));
    output(String.format("%-30s \t %s", "removeReader <address> <ID>",
        "tries to remove <ID> from readers"));
    output(String.format("%-30s \t %s", "removeWriter <address> <ID>",
        "tries to remove <ID> from writers"));
    output(String.format("%-30s \t %s", "addReaderR <address> <ID>",
        "recursively adds <ID> to readers of the whole subtree at <address>"));
    output(String.format("%-30s \t %s", "addWriterR <address> <ID>",
        "recursively adds <ID> to writers of the whole subtree at <address>"));
    output(String.format("%-30s \t %s", "removeReaderR <address> <ID>",
        "tries to recursively remove <ID> from readers of the whole subtree at <address>"));
    output(String.format("%-30s \t %s", "removeWriterR<address> <ID>",
        "tries to recursively remove <ID> from writersof the whole subtree at <address>"));

    output("");
    output("You can pipe the output to a file that is saved in the agent's running directory using the pipe > [filename] after your command.");
  }

  /**
   * Print statisical information.
   */
  private void printStatistics()
  {
    // per-Server throughput in bytes
    List<String> statGroup = StatisticsManager.getInstance().getStatGroup(
        "server_bytes");
    if (statGroup != null)
    {
      for (final String s : statGroup)
      {
        final Statistic stat = StatisticsManager.getInstance()
            .getStatistic(s);
        output(stat.getName() + " " + stat.getValue() + " "
            + stat.getUnits() + " " + "server_bytes");
      }
    }

    // throughput of the agent
    statGroup = StatisticsManager.getInstance().getStatGroup(MeasurementHandler.STATGROUP_NET);
    if (statGroup != null)
    {
      for (final String s : statGroup)
      {
        final Statistic stat = StatisticsManager.getInstance()
            .getStatistic(s);
        output(stat.getName() + " " + stat.getValue() + " "
            + stat.getUnits() + " " + "agent_net");
      }
    }
  }

  /**
   * Print statisical information to a file.
   * 
   * @param params
   *          params[1] is the name of the file.
   */
  private void saveSamples(final String[] params)
  {
    BufferedWriter writer = null;
    final String lineSep = System.getProperty("line.separator");

    if (params.length > 1)
    {
      try
      {
        final File f = new File(params[1]);

        writer = new BufferedWriter(new FileWriter(f.getAbsolutePath()));

        // timing values
        PeriodicSamplingTask inTask = TrafficCounter.getIncomingTask();
        List<Long> times = inTask.getSamplingTimes();
        for (final Long l : times)
        {
          // The first two divisions are integer divisions. Only three decimals survive: 1234567890
          // becomes 1234, then 1.234.
          writer.write(inTask.getDescription() + ";"
              + (l / 1000 / 1000 / 1000.0) + ";"
              + inTask.getSample(l) + lineSep);
        }

        PeriodicSamplingTask outTask = TrafficCounter.getOutgoingTask();
        times = outTask.getSamplingTimes();
        for (final Long l : times)
        {
          writer.write(outTask.getDescription() + ";"
              + l / 1000 / 1000 / 1000.0 + ";"
              + outTask.getSample(l) + lineSep);
        }

        // summary values
        Statistic stat = StatisticsManager.getInstance().getStatistic(
            "server_bytes_in");
        writer.write(stat.getDescription() + "(" + stat.getUnits() + ")"
            + ";" + stat.getValue() + lineSep);
        stat = StatisticsManager.getInstance().getStatistic("server_bytes_out");
        writer.write(stat.getDescription() + "(" + stat.getUnits() + ")"
            + ";" + stat.getValue() + lineSep);

      } catch (final IOException e)
      {
        e.printStackTrace();
      } finally
      {
        // The writer may still be null if opening the file failed. closeQuietly tolerates that.
        IOUtils.closeQuietly(writer);
      }
    }
  }

  /**
   * Expands the address obtained from the input-line into a full address
   * according to the current working directory.
   * 
   * @param address
   *          to be expanded
   * @return the expanded address (e.g.: /a/b/c)
   */
  private String assembleAddress(final String address)
  {

    String assembledAddress = address;
    // if the address is not absolute, resolve it against the working directory
    if (!address.startsWith("/") && !address.startsWith("~")
        && !address.startsWith(".."))
    {
      // add relative address to current working directory
      assembledAddress = workingDirectory
          + ((workingDirectory.equals("/")) ? "" : "/") + address;
    }
    // "." addresses the current working directory
    if (address.equals("."))
    {
      assembledAddress = workingDirectory;
    }

    // Support for the "local root" UNIX naming convention
    if (assembledAddress.startsWith("~"))
    {
      assembledAddress = "/" + core.getMyAgentID()
          + assembledAddress.substring(1);
    }

    // handle up command, current working directory may include multiple levels
    if (assembledAddress.startsWith(".."))
    {
      String newWorkingDirectory = "/";
      final int index = workingDirectory.lastIndexOf('/');
      // If the last slash is at index 0, the working directory is one level deep (e.g. "/a"), so
      // its parent stays "/".
      if (index > 1)
      {
        newWorkingDirectory = workingDirectory.substring(0,
            workingDirectory.lastIndexOf("/"));
      }
      // append whatever follows '..' to the parent directory
      assembledAddress = (address.length() > 2) ?
      (newWorkingDirectory.length() > 1 ? newWorkingDirectory : "") + address.substring(2)
          : newWorkingDirectory;
    }

    return assembledAddress;
  }

  /**
   * Gracefully shuts down all (sub)components that need to be shutdown and
   * terminates the agent.
   */
  public final void shutdown()
  {
    shutdown = true;
    if (console != null)
    {
      console.shutdown();
    }
    if (connector != null)
    {
      connector.shutdown();
    }
    // The core is stopped last, after the console and connector it serves.
    core.shutdown();
  }

}

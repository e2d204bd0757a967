package org.ellenix.utils.console;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes console output to a file; an existing file is overwritten.
 */
public class FileWrite
{
  private final BufferedWriter writer;

  /**
   * @param fileName
   *          the file, relative to the working directory
   * @throws IOException
   *           if the file cannot be opened
   */
  public FileWrite(final String fileName) throws IOException
  {
    writer = new BufferedWriter(new FileWriter(fileName));
  }

  /**
   * Writes text as one line.
   */
  public void append(final String text) throws IOException
  {
    writer.write(text);
    writer.newLine();
  }

  public void closeFile() throws IOException
  {
    writer.close();
  }
}

package com.cyvodex.tools;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

/**
 * Class CodeStream feeds lines of source to IRIS through a bounded queue
 * that is filled by a background thread.
 */
public class CodeStream {
  
  public final static int BUFFER_SIZE = 64000;
  
  BlockingQueue<String> queue;
  public boolean AtEnd = false;
  volatile boolean queueLoadComplete = false;
  RuntimeException failure; // what stopped the source before its end, raised by Read at the end
  private boolean isBinary = false;
  
  public CodeStream(final Stream<String> source) {
    // The queue holds at most 10000 lines, and the filling thread blocks on put while it is full.
    queue = new LinkedBlockingQueue<String>(10000);
    Thread t = new Thread(() -> {
      try {
        source.forEach(line -> {
          try {
            queue.put(line+"\n");
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        });
      } catch (RuntimeException e) {
        failure = e;
      } finally {
        // This is set only after every line is queued, or the source failed. isAtEnd also
        // requires the queue to be drained.
        queueLoadComplete = true;
        source.close();
      }
    });
    t.start();
  }
  
  public CodeStream(final Stream<String> source, boolean isBinary) {
    this(source);
    this.isBinary = isBinary;
  }
  
  public boolean IsCharacter() {
    return ! isBinary;
  }
  
  public void Rewind() {
    // data has been read, cannot be rewound
  }
  
  public String Read() throws InterruptedException {
    return Read(BUFFER_SIZE);
  }
  
  public String Read(int size) {
    try {
      if (! isAtEnd()) {
          StringBuilder buffer = new StringBuilder();
          // A chunk stops before a line would bring it to size, so returned chunks stay shorter
          // than size, unless a single line is that long: it then makes a chunk of its own.
          while (! isAtEnd() && queue.peek() != null && (buffer.length() == 0 || buffer.length() + queue.peek().length() < size)) {
            buffer.append(queue.take());
          }
          return buffer.toString();
      } else {
        // null is returned, and AtEnd is set, only once the source is complete and drained. A
        // source that failed raises its failure instead.
        if (failure != null) {
          throw failure;
        }
        AtEnd = true;
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return null;
  }
  
  public boolean isAtEnd() {
    return queueLoadComplete && queue.isEmpty();
  }

}

package beldetia.marvin.io.formats.inchi.importservices;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Workaround for the object caching of ObjectOutputStream. To avoid out of memory errors caused
 * by the stream's caching, the cache needs to be reset periodically.
 *
 */
public class ObjectOutputStreamWrapper {

    //the number of objects to write to the stream before cleaning up
    private static final int OOS_CACHE_LIMIT = 100;

    private final ObjectOutputStream oos;

    private final AtomicInteger writeCounter;

    private Thread cleaner;

    /**
     * Constructs an ObjectOutputStream that writes to the specified stream.
     * @param outputStream The output stream to write to.
     * @throws IOException If an I/O error occurs
     */
    public ObjectOutputStreamWrapper(OutputStream outputStream) throws IOException {
        this.oos = new ObjectOutputStream(outputStream);
        // Flushing right away sends the serialization header, so a reader's ObjectInputStream
        // constructor, which blocks until it reads that header, can return before the first object
        // arrives.
        oos.flush();
        this.writeCounter = new AtomicInteger(0);
    }

    /**
     * Writes the specified object to the stream. Written objects will be visible in the output
     * stream after a flush. This method automatically resets the cache of the stream after
     * writing a fix amount of objects to prevent memory leaks.
     * @param serializableData The instance of a serializable class to write to the stream.
     * @throws IOException If an error occurs while writing the data
     */
    public void writeObject(Serializable serializableData) throws IOException {
        // Locking on oos keeps writes and the cleaner thread's reset from interleaving.
        synchronized (oos) {
            // The cleaner starts on the first write, and the lock ensures only one is ever
            // started.
            if (cleaner == null) {
                launchCleaner();
            }
            oos.writeObject(serializableData);
            oos.flush();
            // Every 100th write clears the back-reference table, so later writes send full copies
            // of objects already sent.
            if (writeCounter.incrementAndGet() % OOS_CACHE_LIMIT == 0) {
                writeCounter.set(0);
                oos.reset();
            }
        }
    }

    /**
     * Starts a daemon thread that resets the output stream's cache once a minute.
     */
    private void launchCleaner() {
        cleaner = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    //if the thread gets interrupted during sleep,
                    //it won't do the cleanup any longer
                    try  {
                        Thread.sleep(60000L);
                        synchronized (oos) {
                            oos.reset();
                        }
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        });
        cleaner.setName("ObjectOutputStream cache cleaner");
        // A daemon thread does not keep the JVM alive.
        cleaner.setDaemon(true);
        cleaner.start();
    }
}

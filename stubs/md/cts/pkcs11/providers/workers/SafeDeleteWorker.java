/*
 * Stand-in for the maker's smart-card library (md.cts.pkcs11).
 */
package md.cts.pkcs11.providers.workers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import md.cts.cryptography.schedulers.Worker;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.moldsign.transferobjects.models.WorkerResult;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overwrites a file nrRetries times (at least once) with the passes of an algorithm, each pass forced to disk,
 * then deletes it. Algorithms: "zeros" (0x00), "random" (random bytes), "DoD 5220.22-M" (0x00, 0xFF, random).
 */
public final class SafeDeleteWorker extends Worker {

    private static final Logger logger = LoggerFactory.getLogger(SafeDeleteWorker.class);
    /** a pass is a byte value to fill with, or RANDOM */
    private static final int RANDOM = -1;
    private static final Map<String, int[]> ALGORITHMS = Map.of(
        "zeros", new int[] {0x00},
        "random", new int[] {RANDOM},
        "dod 5220.22-m", new int[] {0x00, 0xFF, RANDOM});
    private static final int BUFFER_SIZE = 64 * 1024;

    private final String file;
    private final String algorithm;
    private final int nrRetries;

    public SafeDeleteWorker(String file, String algorithm, int nrRetries) {
        this.file = file;
        this.algorithm = algorithm;
        this.nrRetries = nrRetries;
    }

    @Override
    public WorkerResult call() throws Exception {
        int[] passes = algorithm == null ? null : ALGORITHMS.get(algorithm.toLowerCase(Locale.ROOT));
        if (passes == null) {
            throw new OperationFailedException("unknown_delete_algorithm");
        }
        if (file == null || !Files.isRegularFile(Paths.get(file))) {
            throw new OperationFailedException("file_not_found");
        }
        Path path = Paths.get(file);
        SecureRandom random = new SecureRandom();
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
                long size = channel.size();
                for (int retry = 0; retry < Math.max(1, nrRetries); retry++) {
                    for (int pass : passes) {
                        if (pass != RANDOM) {
                            Arrays.fill(buffer, (byte) pass);
                        }
                        channel.position(0);
                        for (long written = 0; written < size; ) {
                            if (pass == RANDOM) {
                                random.nextBytes(buffer);
                            }
                            ByteBuffer chunk = ByteBuffer.wrap(buffer, 0, (int) Math.min(buffer.length, size - written));
                            while (chunk.hasRemaining()) {
                                written += channel.write(chunk);
                            }
                        }
                        channel.force(true);
                    }
                }
            }
            Files.delete(path);
        } catch (IOException ex) {
            logger.error("Safe delete of {} failed", file, ex);
            throw new OperationFailedException("delete_failed", ex);
        }
        logger.info("Overwrote and deleted {} ({}, {} times)", file, algorithm, Math.max(1, nrRetries));
        return new SafeDeleteResponseModel(file);
    }
}

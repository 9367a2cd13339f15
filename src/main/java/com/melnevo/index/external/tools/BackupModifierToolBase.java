package com.melnevo.index.external.tools;

import com.melnevo.index.backup.read.BackupReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.AOption;

/**
 * Base tool for modifying index backups, implemented as SolmeRio tool.
 */
public abstract class BackupModifierToolBase extends SolmeRioRunnableBase {

    /** The input backup that should be modified */
    protected String backupFilename;

    /** The timestamp to end at */
    protected long endTimestamp = Long.MAX_VALUE;

    /**
     * Modifies the file in backupFilename and writes the result to a new backup file next to it.
     */
    @Override
    protected void doRun() {
        // This exits the process on missing filename, unreadable file or wrong storage version, so
        // the code below can assume a readable backup of the expected version.
        File inputFile = checkPreconditions();

        // The output sits next to the input with the suffix appended, e.g. "a.zip" becomes
        // "a.zip-new.zip". An existing file of that name is overwritten.
        File newBackup = new File(backupFilename + "-new.zip");

        // The input is reopened here because the version check consumed its own stream of the same
        // file.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(newBackup))) {
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(inputFile))) {
                processZip(zis, zos);
            }
            System.out.println();
            System.out.println("Done, new backup written to:");
            System.out.println(newBackup.getAbsolutePath());
        } catch (IOException e) {
            exitWithMessage("Failed to read or write ZIP file: " + e.getMessage(), e);
        }
    }

    /** Checks that all preconditions to running this tool are fulfilled and exit if this is not the case. */
    protected File checkPreconditions() {
        exitIfTrue(backupFilename == null, "Must provide name of backup file!");

        File inputFile = new File(backupFilename);
        exitIfFalse(inputFile.canRead() && inputFile.isFile(), "Input file does not exist or is not a readable file!");

        exitIfUnexpectedVersion(inputFile);
        return inputFile;
    }

    /** Exit if the expected version does not match the version on the backup. */
    private void exitIfUnexpectedVersion(File inputFile) {
        // Any read failure ends the tool, as does a version mismatch, so doRun never processes a
        // backup of another version.
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(inputFile))) {
            EStorageSystemVersion version = BackupReader.extractVersionEntry(zis);
            exitIfFalse(version == getExpectedStorageSystemVersion(),
                    "The version of the backup file does not match the version of this Melnevo instance. Please use Melnevo import to convert the backup first! "
                            + "Got " + version + ", expected " + getExpectedStorageSystemVersion()
            );
        } catch (
                IOException e) {
            exitWithMessage("Failed to read ZIP file: " + e.getMessage(), e);
        }
    }

    /** Version of {@link IStore}s which is expected in the backup. Subclasses may override. */
    protected EStorageSystemVersion getExpectedStorageSystemVersion() {
        return EStorageSystemVersion.CURRENT_VERSION;
    }

    /** Iterates over the ZIP stream and modifies the relevant stores. */
    private void processZip(ZipInputStream zis, ZipOutputStream zos) throws IOException {
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            // A null zos lets the archive be walked without writing, and each store is still
            // parsed and passed on.
            if (zos != null) {
                ZipEntry newEntry = new ZipEntry(entry);

                // if the compressed size is set, ZIPOutputStream assumes that contents were uncompressed and
                // raises an error. Setting it to -1 makes sure it is ignored.
                newEntry.setCompressedSize(-1);
                // The entry header is written before its content, so processStore must write the
                // changed store's bytes into this already opened entry.
                zos.putNextEntry(newEntry);
            }

            String entryName = entry.getName();
            // Matching on the "/" plus the store name suffix selects that store in every directory
            // of the backup, not just one.
            if (entryName.endsWith("/" + getChangedStoreName())) {
                InMemoryStore store = new InMemoryStore();
                try {
                    System.out.println("Reading " + entryName);
                    // The DataInputStream is not closed, because closing it would close the shared
                    // ZIP input and end the iteration.
                    StorageUtils.importStore(store, new DataInputStream(zis));

                    processStore(store, zos);
                } catch (StorageException e) {
                    exitWithMessage("Failed to read store " + entryName + ": " + e.getMessage(), e);
                }
            } else if (zos != null) {
                // All other entries are copied byte for byte under their original names.
                FileSystemUtils.copy(zis, zos);
            }
        }
    }

    /** Return the name of the {@link IStore} that shall be changed. */
    protected abstract String getChangedStoreName();

    /**
     * Processes the store for the appropriate repository in the backup. Implementations should modify the in-memory
     * store and write it to the zos.
     */
    protected abstract void processStore(InMemoryStore store, ZipOutputStream zos)
            throws StorageException, IOException;

    /** Write output store to zip file */
    protected static void writeOutputStore(ZipOutputStream zos, InMemoryStore outputStore)
            throws StorageException, IOException {
        // Use a dedicated DataOutputStream without closing so close does not propagate
        // further down.
        DataOutputStream dos = new DataOutputStream(zos);
        StorageUtils.exportStore(outputStore, dos);
        // This flushes buffered data into the current ZIP entry while leaving zos open for further
        // entries.
        dos.flush();
    }

    @AOption(shortName = 'e', longName = "end", description = "The timestamp to end with.")
    public void setEndTimestamp(long timestamp) {
        // Long.MAX_VALUE doubles as "unset", so passing exactly that value once still allows a
        // second call.
        exitIfFalse(endTimestamp == Long.MAX_VALUE, "May only set end timestamp once!");
        endTimestamp = timestamp;
    }

    @AOption(shortName = 'f', longName = "file", description = "Set the name of the file to work with.")
    public void setBackupFilename(String filename) {
        exitIfFalse(backupFilename == null, "May only set filename once!");
        backupFilename = filename;
    }

    /** Terminates the tool with the given message if the condition is false. */
    protected static void exitIfFalse(boolean condition, String message) {
        exitIfTrue(!condition, message);
    }

    /** Terminates the tool with the given message if the condition is true. */
    protected static void exitIfTrue(boolean condition, String message) {
        if (condition) {
            exitWithMessage(message, null);
        }
    }

    /** Exit with error message */
    protected static void exitWithMessage(String message, Exception e) {
        System.err.println(message);
        if (e != null) {
            e.printStackTrace();
        }
        // Every error path ends the JVM with status 1, so callers never see a return after a
        // failed check.
        System.exit(1);
    }
}

// Stand-in for Realm Java's io.realm.RealmConfiguration (native library only; see Realm.java here).
// Names the database; Realm keeps one in-memory store per configuration path.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final File realmDirectory;
    private final String realmFileName;

    private RealmConfiguration(File realmDirectory, String realmFileName) {
        this.realmDirectory = realmDirectory;
        this.realmFileName = realmFileName;
    }

    public String getPath() {
        return new File(realmDirectory, realmFileName).getAbsolutePath();
    }

    public static class Builder {

        private File directory;
        private String fileName;

        public Builder() {
            this.directory = Realm.applicationContext.getFilesDir();
            this.fileName = "default.realm";
        }

        public Builder name(String filename) {
            this.fileName = filename;
            return this;
        }

        /** The stand-in keeps its data in memory only, so the key is not used. */
        public Builder encryptionKey(byte[] key) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(directory, fileName);
        }
    }
}

// Stand-in for Realm Java's io.realm.Realm (io.realm:realm-android-library). The real library
// runs on a native librealm-jni that the JVM under Robolectric cannot load, so this keeps the data
// in memory: one store per configuration path, holding the stored objects themselves (plain
// model instances, shared by reference). Transactions keep a copy of the store to roll back to.
// Async transactions run at once on the calling thread, and their callbacks are called before
// executeTransactionAsync returns.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    static final Map<String, List<RealmModel>> STORES = new HashMap<>();

    private final RealmConfiguration configuration;
    final List<RealmModel> store;
    private List<RealmModel> snapshot;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        synchronized (STORES) {
            List<RealmModel> objects = STORES.get(configuration.getPath());
            if (objects == null) {
                objects = new ArrayList<>();
                STORES.put(configuration.getPath(), objects);
            }
            this.store = objects;
        }
    }

    /** As the real library, only the first call takes effect. */
    public static synchronized void init(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Removes the store even while instances using it are still open; Realm throws
     * IllegalStateException when asked to delete an open Realm.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (STORES) {
            STORES.remove(configuration.getPath());
        }
        File file = new File(configuration.getPath());
        return !file.exists() || file.delete();
    }

    /** Copies the stored objects to the store at that path and creates the (empty) file. */
    public void writeEncryptedCopyTo(File destination, byte[] key) {
        synchronized (STORES) {
            // The key is ignored and no data reaches the file; Realm writes an encrypted file and
            // rejects a key that is not 64 bytes.
            STORES.put(destination.getAbsolutePath(), new ArrayList<>(store));
        }
        try {
            destination.getParentFile().mkdirs();
            destination.createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void beginTransaction() {
        synchronized (STORES) {
            // A second call while a transaction is open just takes a new snapshot; Realm throws
            // IllegalStateException when already in a write transaction.
            snapshot = new ArrayList<>(store);
        }
    }

    public void commitTransaction() {
        checkIfInTransaction();
        snapshot = null;
    }

    public void cancelTransaction() {
        checkIfInTransaction();
        synchronized (STORES) {
            store.clear();
            store.addAll(snapshot);
        }
        snapshot = null;
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        return executeTransactionAsync(transaction, onSuccess, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
            Transaction.OnError onError) {
        Realm bgRealm = new Realm(configuration);
        Throwable failure = null;
        bgRealm.beginTransaction();
        try {
            transaction.execute(bgRealm);
            bgRealm.commitTransaction();
        } catch (Throwable e) {
            if (bgRealm.snapshot != null) {
                bgRealm.cancelTransaction();
            }
            failure = e;
        }
        bgRealm.close();
        if (failure == null) {
            if (onSuccess != null) {
                onSuccess.onSuccess();
            }
        } else if (onError != null) {
            onError.onError(failure);
        } else {
            throw new RuntimeException("Async transaction failed", failure);
        }
        return new RealmAsyncTask() {
            private boolean cancelled;

            @Override
            public void cancel() {
                cancelled = true;
            }

            @Override
            public boolean isCancelled() {
                return cancelled;
            }
        };
    }

    /** Objects whose class has a @PrimaryKey field replace the stored object with the same key. */
    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        checkIfInTransaction();
        synchronized (STORES) {
            for (RealmModel object : objects) {
                int index = indexOfSameKey(object);
                if (index < 0) {
                    store.add(object);
                } else {
                    store.set(index, object);
                }
            }
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void deleteAll() {
        checkIfInTransaction();
        synchronized (STORES) {
            store.clear();
        }
    }

    /** Nothing to release: the store lives on for the next instance. */
    @Override
    public void close() {
    }

    void checkIfInTransaction() {
        if (snapshot == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private int indexOfSameKey(RealmModel object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                Object key = fieldValue(object, field.getName());
                for (int i = 0; i < store.size(); i++) {
                    RealmModel stored = store.get(i);
                    if (stored.getClass() == object.getClass() && key != null
                            && key.equals(fieldValue(stored, field.getName()))) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    static Object fieldValue(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("Invalid field '" + fieldName + "' in class "
                    + object.getClass().getSimpleName(), e);
        }
    }

    public interface Transaction {

        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}

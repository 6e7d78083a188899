/*
 * Loads remote images as bitmaps sized to the requested dimensions, using a byte-bounded in-memory
 * LRU of decoded bitmaps, a disk cache of encoded bytes with HTTP freshness metadata, and a
 * three-thread worker pool. load checks memory first. Otherwise it attaches a Subscription to one
 * Job per URL, so concurrent requests for the same URL share one download or disk read. The Job
 * fetches the bytes, decodes them once per distinct bucketed size, and posts each result to the
 * main thread. The jobs map is guarded by its own monitor and shared by load, Subscription.cancel
 * and Job.run.
 */
package com.calrenor.warehouse.picking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class NativeImageLoader {
    /**
     * Upper bound in bytes on one encoded image, 20 MiB, enforced while a stream is read.
     */
    private static final int DOWNLOAD_LIMIT = 20 * 1024 * 1024;
    /**
     * Target total in bytes for the .bin files on disk; trimDisk deletes the least recently used
     * files above it.
     */
    private static final long DISK_LIMIT = 128L * 1024L * 1024L;
    private static NativeImageLoader instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final File directory;
    private final LruCache<String, CachedImage> memory;
    /**
     * In-flight jobs keyed by URL only, not by size; every access is synchronized on this map.
     */
    private final Map<String, Job> jobs = new HashMap<>();
    /**
     * Monotonic job ids that break priority ties, so equal-priority jobs run in submission order.
     */
    private final AtomicLong sequence = new AtomicLong();
    /**
     * The priority queue hands out waiting jobs in Job.compareTo order, so preview jobs (priority
     * 0) go before others (priority 1); being unbounded, it keeps the pool at three threads.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());

    interface Callback { void completed(Bitmap bitmap); }

    /**
     * Keeps the application context, so the cached instance is bound to the application rather
     * than to the caller.
     */
    static synchronized NativeImageLoader get(Context context) {
        if (instance == null) instance = new NativeImageLoader(context.getApplicationContext());
        return instance;
    }

    private NativeImageLoader(Context context) {
        directory = new File(context.getCacheDir(), "product-images-v1");
        // Budget is one eighth of the heap capped at 32 MiB, with a 4 MiB floor applied next; e.g.
        // a 256 MiB heap gives 32 MiB, 64 MiB gives 8 MiB, and 16 MiB gives 4 MiB.
        int bytes = (int) Math.min(32 * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8);
        memory = new LruCache<String, CachedImage>(Math.max(4 * 1024 * 1024, bytes)) {
            @Override protected int sizeOf(String key, CachedImage value) {
                // Entries are weighed by bitmap allocation bytes, so the LRU limit is a byte
                // budget.
                return value.bitmap.getAllocationByteCount();
            }
        };
        // Lets idle core threads exit after 30 seconds.
        workers.allowCoreThreadTimeOut(true);
    }

    /**
     * The callback runs on the main thread at most once, with null when loading or decoding fails;
     * the returned handle can cancel it.
     */
    Subscription load(String url, int width, int height, boolean preview, Callback callback) {
        Subscription subscription = new Subscription(url, bucket(width), bucket(height), callback);
        CachedImage cached = memory.get(subscription.key());
        // A fresh decoded bitmap is delivered without touching the job map; an expired one is
        // evicted so it is not served.
        if (cached != null && cached.validUntil > System.currentTimeMillis()) {
            subscription.deliver(cached.bitmap);
            return subscription;
        }
        if (cached != null) memory.remove(subscription.key());
        synchronized (jobs) {
            Job job = jobs.get(url);
            // The first request for a URL creates and submits the job; later requests of any size
            // join it and are decoded from the same bytes.
            if (job == null) {
                job = new Job(url, preview ? 0 : 1);
                job.subscriptions.add(subscription);
                jobs.put(url, job);
                workers.execute(job);
            } else {
                job.subscriptions.add(subscription);
                // A preview request promotes a still-queued background job; remove succeeds only
                // while the job is waiting, and re-inserting it is needed because changing
                // priority inside the heap would not reorder it.
                if (preview && job.priority > 0 && workers.remove(job)) {
                    job.priority = 0;
                    workers.execute(job);
                }
            }
        }
        return subscription;
    }

    /**
     * Rounds a dimension up to a power of two between 64 and 2048 so nearby sizes share cache
     * entries; e.g. 0 gives 64, 100 gives 128, 5000 gives 2048.
     */
    static int bucket(int value) {
        int bucket = 64;
        while (bucket < Math.min(2048, Math.max(1, value))) bucket *= 2;
        return bucket;
    }

    /**
     * Takes the largest power-of-two subsampling that keeps both sides at or above the target,
     * then doubles until at most 4 Mi pixels remain; e.g. 4000x3000 for 256x256 gives 8, since 16
     * would make the width 250.
     */
    static int sample(int width, int height, int targetWidth, int targetHeight) {
        int sample = 1;
        while (width / (sample * 2) >= targetWidth && height / (sample * 2) >= targetHeight) sample *= 2;
        while ((long) Math.max(1, width / sample) * Math.max(1, height / sample) > 4L * 1024L * 1024L) sample *= 2;
        return sample;
    }

    /**
     * Converts Cache-Control to a lifetime in milliseconds: absent means one day, no-cache or
     * no-store means zero, and max-age is clamped to zero through seven days; e.g. max-age=600
     * gives 600000.
     */
    static long maxAge(String header) {
        if (header == null) return 24L * 60L * 60L * 1000L;
        String lower = header.toLowerCase(Locale.ROOT);
        if (lower.contains("no-cache") || lower.contains("no-store")) return 0;
        for (String raw : header.split(",")) {
            String part = raw.trim().toLowerCase(Locale.ROOT);
            // Other directives are skipped; an unparsable max-age moves on to the next part and
            // finally to the one-day default.
            if (!part.startsWith("max-age=")) continue;
            try {
                long seconds = Long.parseLong(part.substring(8).replace("\"", ""));
                return Math.min(7L * 24L * 60L * 60L, Math.max(0, seconds)) * 1000L;
            } catch (NumberFormatException ignored) { }
        }
        return 24L * 60L * 60L * 1000L;
    }

    /**
     * Per-request handle whose width and height are already bucketed, forming the memory-cache key
     * together with the URL.
     */
    final class Subscription {
        private final String url;
        private final int width;
        private final int height;
        private volatile Callback callback;

        Subscription(String url, int width, int height, Callback callback) {
            this.url = url;
            this.width = width;
            this.height = height;
            this.callback = callback;
        }

        /**
         * Clearing the callback first drops a result already posted; the shared job stops only
         * when no subscriptions remain, and disconnecting aborts a request in progress.
         */
        void cancel() {
            callback = null;
            synchronized (jobs) {
                Job job = jobs.get(url);
                if (job == null) return;
                job.subscriptions.remove(this);
                if (job.subscriptions.isEmpty()) {
                    jobs.remove(url);
                    job.cancelled = true;
                    workers.remove(job);
                    HttpURLConnection connection = job.connection;
                    if (connection != null) connection.disconnect();
                }
            }
        }

        /**
         * Reads and clears the callback on the main thread, so each subscription is notified at
         * most once and never after cancel.
         */
        private void deliver(final Bitmap bitmap) {
            main.post(() -> {
                Callback target = callback;
                callback = null;
                if (target != null) target.completed(bitmap);
            });
        }

        private String key() { return url + "|" + width + "x" + height; }
    }

    /**
     * Decoded bitmap plus the absolute time in milliseconds after which it is no longer served.
     */
    private static final class CachedImage {
        final Bitmap bitmap;
        final long validUntil;
        CachedImage(Bitmap bitmap, long validUntil) {
            this.bitmap = bitmap;
            this.validUntil = validUntil;
        }
    }

    /**
     * Fetches one URL's bytes and serves all its subscriptions; lower priority values sort first,
     * then lower ids.
     */
    private final class Job implements Runnable, Comparable<Job> {
        final long id = sequence.incrementAndGet();
        final String url;
        final List<Subscription> subscriptions = new ArrayList<>();
        /**
         * 0 for preview, 1 otherwise; changed only while the job is out of the queue.
         */
        int priority;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
        /**
         * Set by encoded and read later in run on the same worker thread.
         */
        boolean cacheable;
        long validUntil;

        Job(String url, int priority) { this.url = url; this.priority = priority; }

        @Override public int compareTo(Job other) {
            int result = Integer.compare(priority, other.priority);
            return result == 0 ? Long.compare(id, other.id) : result;
        }

        /**
         * Any fetch failure leaves encoded null, and each remaining subscriber then receives null.
         */
        @Override public void run() {
            byte[] encoded = null;
            try {
                if (!cancelled) encoded = encoded();
            } catch (Exception ignored) {
            }
            List<Subscription> targets;
            synchronized (jobs) {
                // The identity check keeps a newer job for the same URL, registered after this one
                // was cancelled, in the map.
                if (jobs.get(url) == this) jobs.remove(url);
                // Copying and clearing under the lock means requests arriving after this point
                // start a new job instead of being missed.
                targets = new ArrayList<>(subscriptions);
                subscriptions.clear();
            }
            for (Subscription subscription : targets) {
                if (subscription.callback == null) continue;
                // Subscriptions with the same bucketed size reuse the bitmap decoded earlier in
                // this loop through the memory cache, when it was cacheable.
                CachedImage current = memory.get(subscription.key());
                Bitmap bitmap = current != null && current.validUntil > System.currentTimeMillis() ? current.bitmap : null;
                if (bitmap == null && encoded != null) {
                    try {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        // A bounds-only decode reads the dimensions without allocating pixels,
                        // which sample needs before the real decode.
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
                        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                            BitmapFactory.Options decode = new BitmapFactory.Options();
                            decode.inSampleSize = sample(bounds.outWidth, bounds.outHeight, subscription.width, subscription.height);
                            bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, decode);
                            // Bitmaps are kept only when storage was allowed and the lifetime has
                            // not passed, so a max-age of zero is decoded but not cached.
                            if (bitmap != null && cacheable && validUntil > System.currentTimeMillis()) {
                                memory.put(subscription.key(), new CachedImage(bitmap, validUntil));
                            }
                        }
                    } catch (RuntimeException ignored) { }
                }
                // Delivers null when fetching or decoding failed.
                subscription.deliver(bitmap);
            }
        }

        /**
         * Returns the bytes from a fresh disk copy, or else by revalidating or downloading, and
         * records cacheable and validUntil for run.
         */
        private byte[] encoded() throws Exception {
            directory.mkdirs();
            String hash = hash(url);
            File data = new File(directory, hash + ".bin");
            File metadata = new File(directory, hash + ".properties");
            Properties properties = new Properties();
            if (metadata.isFile()) try (InputStream in = new FileInputStream(metadata)) { properties.load(in); }
            validUntil = 0;
            // Missing or unparsable metadata leaves validUntil at zero, which forces a network
            // request.
            try { validUntil = Long.parseLong(properties.getProperty("validUntil", "0")); } catch (NumberFormatException ignored) { }
            cacheable = true;
            if (data.isFile() && validUntil > System.currentTimeMillis()) {
                // Touching the modification time marks the file as recently used for trimDisk's
                // oldest-first eviction.
                data.setLastModified(System.currentTimeMillis());
                return read(new FileInputStream(data));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(8_000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            // Conditional headers are sent only when a stale body on disk exists to answer a 304
            // with.
            if (data.isFile()) {
                String etag = properties.getProperty("etag", "");
                String modified = properties.getProperty("modified", "");
                if (!etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
                if (!modified.isEmpty()) connection.setRequestProperty("If-Modified-Since", modified);
            }
            try {
                if (cancelled) throw new IOException("cancelled");
                int status = connection.getResponseCode();
                String cacheControl = connection.getHeaderField("Cache-Control");
                // A 304 without Cache-Control reuses the stored value; an empty stored value
                // yields the one-day default from maxAge.
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED && cacheControl == null) {
                    cacheControl = properties.getProperty("cacheControl", "");
                }
                cacheable = cacheControl == null || !cacheControl.toLowerCase(Locale.ROOT).contains("no-store");
                validUntil = cacheable ? System.currentTimeMillis() + maxAge(cacheControl) : 0;
                byte[] result;
                // A 304 with no body on disk falls to the next branch and fails as a non-2xx
                // status.
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED && data.isFile()) {
                    result = read(new FileInputStream(data));
                } else if (status < 200 || status >= 300) {
                    throw new IOException("Image HTTP " + status);
                } else {
                    result = read(connection.getInputStream());
                    // Fresh bytes make the decoded bitmaps of this URL stale.
                    for (String key : memory.snapshot().keySet()) {
                        if (key.startsWith(url + "|")) memory.remove(key);
                    }
                }
                // A cancel during the transfer discards the bytes before anything is written to
                // disk.
                if (cancelled) throw new IOException("cancelled");
                if (cacheable) {
                    // The body is written before the metadata that marks it fresh.
                    writeAtomic(data, result);
                    properties.setProperty("validUntil", String.valueOf(validUntil));
                    properties.setProperty("cacheControl", cacheControl == null ? "" : cacheControl);
                    String etag = connection.getHeaderField("ETag");
                    String modified = connection.getHeaderField("Last-Modified");
                    // Validators missing from this response keep the values loaded from the
                    // earlier metadata file.
                    if (etag != null) properties.setProperty("etag", etag);
                    if (modified != null) properties.setProperty("modified", modified);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    properties.store(out, null);
                    writeAtomic(metadata, out.toByteArray());
                    trimDisk();
                } else {
                    // A no-store response removes every cached copy of the URL, both on disk and
                    // in memory.
                    data.delete();
                    metadata.delete();
                    for (String key : memory.snapshot().keySet()) {
                        if (key.startsWith(url + "|")) memory.remove(key);
                    }
                }
                return result;
            } finally {
                // Clearing the field leaves cancel with no connection to abort.
                connection.disconnect();
                connection = null;
            }
        }
    }

    /**
     * Reads and closes the stream, failing as soon as the total would exceed DOWNLOAD_LIMIT, so an
     * oversized response is never fully buffered.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream source = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) != -1) {
                if (out.size() + read > DOWNLOAD_LIMIT) throw new IOException("Image exceeds download limit");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Names cache files by the 64-character lowercase hex SHA-256 of the URL, so any URL maps to a
     * valid file name.
     */
    private static String hash(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        StringBuilder result = new StringBuilder();
        for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 255));
        return result.toString();
    }

    /**
     * Writes a temporary file in the target's directory and renames it over the target, so the
     * target name never holds a partly written file; on a failed rename the temporary file is
     * removed.
     */
    private static void writeAtomic(File target, byte[] data) throws IOException {
        File temporary = File.createTempFile(target.getName(), ".tmp", target.getParentFile());
        try (OutputStream out = new FileOutputStream(temporary)) { out.write(data); }
        if (!temporary.renameTo(target)) {
            temporary.delete();
            throw new IOException("Image cache rename failed");
        }
    }

    /**
     * Synchronized because several workers can finish at once; only .bin sizes count, deleted
     * oldest first until at most DISK_LIMIT, e.g. 130 MiB with a 3 MiB oldest file stops after one
     * deletion at 127 MiB.
     */
    private synchronized void trimDisk() {
        File[] files = directory.listFiles((folder, name) -> name.endsWith(".bin"));
        if (files == null) return;
        long total = 0;
        for (File file : files) total += file.length();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= DISK_LIMIT) break;
            long length = file.length();
            if (file.delete()) {
                total -= length;
                // Removes the matching metadata so no freshness record outlives its body.
                new File(directory, file.getName().replace(".bin", ".properties")).delete();
            }
        }
    }
}

/*
 * Uploads, downloads and lists objects in S3 with anonymous credentials, taking bucket and region
 * from an AWSZone. Every call builds a fresh client through client(zone). That client points at
 * the zone's region or, when a server URL is set, at that host with path-style access. upload and
 * download turn client errors into IOException. getBucketName turns an object URL back into its
 * bucket name.
 */
package com.ralveto.appshared.util;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.util.AWSZone;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Backups and receipt photos in S3: the bucket and region of the user's AWSZone. When
 * CommonPreferences.getServerUrl() is set, S3 is on that host at the next port, path-style.
 */
public final class S3Utils {

    private S3Utils() {
    }

    private static AmazonS3Client client(final AWSZone zone) {
        final AmazonS3Client s3 = new AmazonS3Client(new AnonymousAWSCredentials());
        s3.setRegion(Region.getRegion(zone.getS3Region()));
        final String server = CommonPreferences.getServerUrl();
        if (server != null) {
            final URI uri = URI.create(server);
            s3.setEndpoint(uri.getScheme() + "://" + uri.getHost() + ":" + (uri.getPort() + 1));
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return s3;
    }

    /** @return the object's URL. */
    public static String upload(final Context context, final String key, final File file) throws IOException {
        final AWSZone zone = CommonPreferences.getAWSZone(context);
        try {
            final AmazonS3Client s3 = client(zone);
            s3.putObject(zone.getS3Bucket(), key, file);
            return s3.getResourceUrl(zone.getS3Bucket(), key);
        } catch (final AmazonClientException e) {
            // Callers see only IOException; the SDK exception is kept as the cause.
            throw new IOException(e);
        }
    }

    /** @param bucket null for the bucket of the user's zone */
    public static void download(final Context context, final String bucket, final String key, final File dest)
            throws IOException {
        // A bucket that matches no zone still gets the user's zone for the region and endpoint,
        // but the given bucket name is kept for the request below.
        final AWSZone zone = bucket == null || AWSZone.findByS3Bucket(bucket) == null
                ? CommonPreferences.getAWSZone(context) : AWSZone.findByS3Bucket(bucket);
        try {
            client(zone).getObject(new GetObjectRequest(bucket == null ? zone.getS3Bucket() : bucket, key), dest);
        } catch (final AmazonClientException e) {
            throw new IOException(e);
        }
    }

    /**
     * A path-style URL path "/bucket/key" split on "/" gives "", "bucket", "key", so index 1 is
     * the bucket. Without a server URL the SDK's AmazonS3URI parses the URL instead. A null url
     * gives null.
     */
    public static String getBucketName(final String url) {
        if (url == null) {
            return null;
        }
        // path-style on this machine: http://host:port/bucket/key
        return CommonPreferences.getServerUrl() != null ? URI.create(url).getPath().split("/")[1]
                : new AmazonS3URI(url).getBucket();
    }

    /** The backups of this email in every zone's bucket: the latest copy and the dated archive copies. */
    public static List<S3ObjectSummary> searchBackup(final String email) {
        final List<S3ObjectSummary> found = new ArrayList<S3ObjectSummary>();
        for (final AWSZone zone : AWSZone.values()) {
            final AmazonS3Client s3 = client(zone);
            // Lists only keys starting with "backup" in each zone's bucket; the loop below then
            // keeps matching file names.
            ObjectListing listing = s3.listObjects(zone.getS3Bucket(), "backup");
            while (true) {
                for (final S3ObjectSummary summary : listing.getObjectSummaries()) {
                    // Takes the part after the last '/', or the whole key if there is none, and
                    // requires the email followed by a dot. For email E, "backup/E.x" matches but
                    // "backup/xE.x" does not, and the dot keeps E from matching a longer email
                    // that begins with it.
                    if (summary.getKey().substring(summary.getKey().lastIndexOf('/') + 1).startsWith(email + ".")) {
                        found.add(summary);
                    }
                }
                // Listings come in pages, and listNextBatchOfObjects fetches the next one until
                // isTruncated is false.
                if (!listing.isTruncated()) {
                    break;
                }
                listing = s3.listNextBatchOfObjects(listing);
            }
        }
        return found;
    }
}

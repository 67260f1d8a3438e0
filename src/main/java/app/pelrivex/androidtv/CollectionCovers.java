/*
 * Keeps one poster path per session scope and genre in the disk cache. Only a relative /vod/pic/
 * path is stored, and get resolves it against the current endpoint. put accepts a poster only when
 * its scheme, host and port match the endpoint and it has no query, fragment or user info. get
 * returns an empty string when the entry is missing or malformed or the read fails.
 */
package app.pelrivex.androidtv;

/** Endpoint-scoped collection poster paths backed by the disk cache. */
final class CollectionCovers {
  final ResourceCache disk;

  CollectionCovers(ResourceCache disk) {
    this.disk = disk;
  }

  static String key(Catalog.Session session, String genreID) {
    return ResourceCache.key(ResourceCache.scope(session) + "\n" + genreID);
  }

  /**
   * Allows only letters, digits, dot, underscore, slash, percent and hyphen after /vod/pic/, and
   * rejects any ".." sequence anywhere in the path.
   */
  static boolean safePath(String path) {
    return path != null
        && path.matches("/vod/pic/[A-Za-z0-9._/%-]+")
        && !path.contains("..");
  }

  String get(String key, String endpoint) {
    try {
      byte[] value = disk.get(key);
      if (value == null) {
        return "";
      }
      String path = Protocol.text(value);
      if (!safePath(path)) {
        return "";
      }
      return Catalog.resolve(endpoint, path);
    } catch (Exception ignored) {
      return "";
    }
  }

  void put(String key, String endpoint, String poster) {
    try {
      java.net.URI base = new java.net.URI(endpoint);
      java.net.URI image = new java.net.URI(poster);
      if (!java.util.Objects.equals(base.getScheme(), image.getScheme())
          || !java.util.Objects.equals(base.getHost(), image.getHost())
          || base.getPort() != image.getPort()
          || image.getRawQuery() != null
          || image.getRawFragment() != null
          || image.getUserInfo() != null
          || !safePath(image.getRawPath())) {
        return;
      }
      disk.put(key, Protocol.bytes(image.getRawPath()));
    } catch (Exception ignored) {
    }
  }
}

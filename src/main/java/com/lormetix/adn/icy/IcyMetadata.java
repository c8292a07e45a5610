/*
 * Holds one decoded ICY block as a MetadataResult entry. Its fields are final and set once, and
 * the byte array is kept as passed, not copied.
 */
package com.lormetix.adn.icy;

import com.lormetix.adn.metadata.MetadataResult;

/**
 * ICY metadata: the raw bytes, and the stream title and URL they hold (null when absent).
 */
public final class IcyMetadata implements MetadataResult.Entry {

  public final byte[] rawMetadata;
  public final String title;
  public final String url;

  public IcyMetadata(byte[] rawMetadata, String title, String url) {
    this.rawMetadata = rawMetadata;
    this.title = title;
    this.url = url;
  }
}

/*
 * Wraps an entry array with access by count and index. get throws ArrayIndexOutOfBoundsException
 * for any index outside 0 to length() - 1.
 */
package com.lormetix.adn.metadata;

/**
 * The entries decoded from one metadata payload, in order.
 */
public final class MetadataResult {

  /** One decoded piece of metadata. */
  public interface Entry {}

  private final Entry[] entries;

  public MetadataResult(Entry[] entries) {
    this.entries = entries;
  }

  public int length() {
    return entries.length;
  }

  public Entry get(int index) {
    return entries[index];
  }
}

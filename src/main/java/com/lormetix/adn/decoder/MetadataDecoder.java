/*
 * Subclasses read the payload from the ByteBuffer and return the entries it holds as one
 * MetadataResult.
 */
package com.lormetix.adn.decoder;

import com.lormetix.adn.metadata.MetadataResult;

import java.nio.ByteBuffer;

/**
 * Decodes one metadata payload into a result.
 */
public abstract class MetadataDecoder {

  public abstract MetadataResult decode(DecodeRequest req, ByteBuffer data);
}

/*
 * Encodes the first command-line argument as UTF-8 bytes, decodes them with a fresh
 * IcyMetadataDecoder and DecodeRequest, and prints the title and URL of the first entry returned.
 */
package com.lormetix.adn.icy;

import com.lormetix.adn.decoder.DecodeRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Example: decodes the ICY metadata given as the first argument and prints its title and URL.
 */
public final class IcyExample {

  public static void main(String[] args) {
    byte[] bytes = args[0].getBytes(StandardCharsets.UTF_8);
    IcyMetadata metadata = (IcyMetadata) new IcyMetadataDecoder()
        .decode(new DecodeRequest(), ByteBuffer.wrap(bytes)).get(0);
    System.out.println("title: " + metadata.title);
    System.out.println("url: " + metadata.url);
  }
}

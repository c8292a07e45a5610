/*
 * Feeds ICY metadata text to IcyMetadataDecoder and checks the single IcyMetadata it yields.
 * decode asserts there is exactly one result entry and casts it, so each test reads the parsed
 * title, url and raw bytes directly.
 */
package com.lormetix.adn.icy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lormetix.adn.decoder.DecodeRequest;
import com.lormetix.adn.metadata.MetadataResult;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class IcyMetadataDecoderTest {

  private static IcyMetadata decode(byte[] bytes) {
    // A default DecodeRequest is enough here, and the buffer wraps the whole array from position
    // zero.
    MetadataResult result = new IcyMetadataDecoder().decode(new DecodeRequest(), ByteBuffer.wrap(bytes));
    assertEquals(1, result.length());
    return (IcyMetadata) result.get(0);
  }

  private static IcyMetadata decode(String text) {
    return decode(text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void decodesTitleAndUrlAndKeepsTheRawBytesFromTheStart() {
    byte[] bytes = "StreamTitle='Song - Artist';StreamUrl='http://example.test/a';".getBytes(StandardCharsets.UTF_8);
    IcyMetadata metadata = decode(bytes);
    assertEquals("Song - Artist", metadata.title);
    assertEquals("http://example.test/a", metadata.url);
    assertArrayEquals(bytes, metadata.rawMetadata);
  }

  @Test
  public void keysAreCaseInsensitiveAndTheLastRepeatedKeyWins() {
    // Key matching ignores case, and when a key repeats, its later value replaces the earlier one.
    IcyMetadata metadata = decode("streamtitle='first';STREAMTITLE='second';StreamURL='u';");
    assertEquals("second", metadata.title);
    assertEquals("u", metadata.url);
  }

  @Test
  public void valuesMayHoldQuotesAndSemicolons() {
    // A lone quote or a lone semicolon inside the value doesn't end it, and an absent StreamUrl
    // leaves url null.
    IcyMetadata metadata = decode("StreamTitle='It's a;b';");
    assertEquals("It's a;b", metadata.title);
    assertNull(metadata.url);
  }

  @Test
  public void textThatIsNotUtf8IsReadAsLatin1() {
    // In ISO-8859-1, é is the single byte 0xE9, which is not valid UTF-8 alone, so the decoder
    // reads the text as Latin-1 while rawMetadata keeps the original bytes.
    byte[] bytes = "StreamTitle='Caf\u00e9';".getBytes(StandardCharsets.ISO_8859_1);
    IcyMetadata metadata = decode(bytes);
    assertEquals("Caf\u00e9", metadata.title);
    assertArrayEquals(bytes, metadata.rawMetadata);
  }
}

/*
 * Turns an ICY metadata buffer into one IcyMetadata entry that holds the raw bytes plus any stream
 * title and URL. decode gets text from decodeText, copies the bytes, then scans the text for
 * key='value'; pairs.
 */
package com.lormetix.adn.icy;

import com.lormetix.adn.decoder.DecodeRequest;
import com.lormetix.adn.decoder.MetadataDecoder;
import com.lormetix.adn.metadata.MetadataResult;
import com.google.common.base.Ascii;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IcyMetadataDecoder extends MetadataDecoder {

  /** Pattern for splitting key-value pairs in ICY metadata. */
  public static final Pattern KEY_VALUE_PATTERN =
      Pattern.compile("(.+?)='(.*?)';", Pattern.DOTALL);

  /**
   * Both decoders are reused across calls, and each is reset in a finally block so the next decode
   * starts fresh.
   */
  public final CharsetDecoder utf8Decoder = StandardCharsets.UTF_8.newDecoder();
  public final CharsetDecoder latin1Decoder = StandardCharsets.ISO_8859_1.newDecoder();

  @Override
  public MetadataResult decode(DecodeRequest req, ByteBuffer data) {
    // decodeText rewinds data in every case, so the copy below covers bytes 0 up to the limit.
    String metadataString = decodeText(data);
    byte[] rawData = new byte[data.limit()];
    data.get(rawData);

    // Even when no text can be decoded, an entry still keeps the raw bytes.
    if (metadataString == null) {
      MetadataResult.Entry[] entries = {new IcyMetadata(rawData, null, null)};
      return new MetadataResult(entries);
    }

    Matcher matcher = KEY_VALUE_PATTERN.matcher(metadataString);
    String streamTitle = null;
    String streamUrl = null;
    // Each find restarts at the previous match's end, so "StreamTitle='Song';StreamUrl='u';"
    // yields StreamTitle/Song, then StreamUrl/u. Keys compare case-insensitively, a later
    // duplicate overwrites an earlier one, and other keys are ignored.
    for (int offset = 0; matcher.find(offset); offset = matcher.end()) {
      String key = matcher.group(1);
      String value = matcher.group(2);
      if (key != null) {
        switch (Ascii.toLowerCase(key)) {
          case "streamtitle":
            streamTitle = value;
            break;
          case "streamurl":
            streamUrl = value;
            break;
        }
      }
    }
    MetadataResult.Entry[] entries = {new IcyMetadata(rawData, streamTitle, streamUrl)};
    return new MetadataResult(entries);
  }

  /**
   * Returns the text as UTF-8, else as ISO-8859-1, else null. The finally blocks rewind data even
   * on the successful return.
   */
  public final String decodeText(ByteBuffer data) {
    try {
      return utf8Decoder.decode(data).toString();
    } catch (CharacterCodingException e) {
      utf8Decoder.reset();
      data.rewind();
      try {
        return latin1Decoder.decode(data).toString();
      } catch (CharacterCodingException e2) {
        return null;
      } finally {
        latin1Decoder.reset();
        data.rewind();
      }
    } finally {
      utf8Decoder.reset();
      data.rewind();
    }
  }

}

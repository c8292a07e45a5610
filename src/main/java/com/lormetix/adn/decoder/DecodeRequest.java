package com.lormetix.adn.decoder;

/**
 * One request to decode a metadata payload; the payload itself is handed to the decoder beside it.
 */
public class DecodeRequest {
}

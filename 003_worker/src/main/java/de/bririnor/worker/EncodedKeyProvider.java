/*
 * Non-instantiable holder that returns one fixed encoded key string on every call.
 */
package de.bririnor.worker;

final class EncodedKeyProvider {
  private EncodedKeyProvider() {}

  static String encodedPublicKey() {
    return "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEQoLYem+fHL5K0rD/nyqFzQQFbqSg/1HALdVpokn+1tKkmgxwkbxRnvFviKWIzozZUJzlkYqbY2JZLd8DWX98JA==";
  }
}

/*
 * Holds an API signature string and its deprecated flag, built by Jackson from JSON through the
 * annotated constructor; equality, hashing and ordering all use both fields, so one signature with
 * different flags stays as two entries in sets.
 */
package com.torneno.plugin.apiscanner;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;
import java.util.Objects;

/**
 * This represents an Appian Api used in the code.
 */
public class Api implements Comparable<Api> {
  private String signature;
  private boolean deprecated;

  @JsonCreator
  public Api(@JsonProperty("signature") String signature, @JsonProperty("deprecated") boolean deprecated) {
    this.signature = signature;
    this.deprecated = deprecated;
  }
  public String getSignature() {
    return signature;
  }
  public boolean isDeprecated() {
    return deprecated;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Api api = (Api) o;
    return deprecated == api.deprecated && signature.equals(api.signature);
  }

  @Override
  public int hashCode() {
    return Objects.hash(signature, deprecated);
  }

  @Override
  public int compareTo(Api o) {
    // Sorts by signature first, then puts non-deprecated before deprecated, since false orders
    // before true; a null signature throws here.
    return Comparator.comparing(Api::getSignature)
        .thenComparing(Api::isDeprecated)
        .compare(this, o);
  }

  @Override
  public String toString() {
    return "Api{" +
        "signature='" + signature + '\'' +
        ", deprecated=" + deprecated +
        '}';
  }
}

/*
 * Decides whether a search query matches a piece of text while tolerating case, accents,
 * punctuation, Greek-to-Latin spelling and small typos. matches tries the cheapest test first: a
 * plain substring check on normalized text, then a substring check on a Latin transliteration of
 * the text, then a word-by-word edit-distance comparison. normalize feeds all three stages,
 * toGreeklish builds the transliteration and levenshtein scores the fuzzy stage, and none of them
 * keep any state.
 */
package com.seltezo.orderprinter;

import java.text.Normalizer;
import java.util.Locale;

final class SearchMatcher {
  private SearchMatcher() {}

  static boolean matches(String query, String text) {
    String normalizedQuery = normalize(query);
    String normalizedText = normalize(text);
    // A null, empty or all-punctuation query normalizes to an empty string and matches every text.
    if (normalizedQuery.isEmpty()) return true;
    if (normalizedText.contains(normalizedQuery)) return true;

    // Only the text is transliterated, so a Latin query such as kafes finds the Greek text καφές
    // through this check.
    String transliterated = normalize(toGreeklish(text));
    if (transliterated.contains(normalizedQuery)) return true;

    String[] queryWords = normalizedQuery.split("\\s+");
    // Fuzzy words come from both spellings of the text; words under three characters on either
    // side are skipped so that short fragments cannot match almost anything.
    String[] textWords = (normalizedText + " " + transliterated).split("\\s+");
    for (String queryWord : queryWords) {
      if (queryWord.length() < 3) continue;
      for (String textWord : textWords) {
        if (textWord.length() < 3) continue;
        // The allowance grows with length: kafez against kafes, both five letters, is one
        // substitution apart and matches, while a query word of six or more letters may be two
        // edits away.
        int maximumDistance = queryWord.length() <= 5 ? 1 : 2;
        if (levenshtein(queryWord, textWord) <= maximumDistance) return true;
      }
    }
    return false;
  }

  static String normalize(String value) {
    if (value == null) return "";
    String lower = value.toLowerCase(Locale.ROOT).trim();
    String stripped = Normalizer.normalize(lower, Normalizer.Form.NFD)
        .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    // After lowercasing and stripping accents, final sigma becomes σ and anything other than Latin
    // letters, digits, Greek letters and whitespace turns into a space, so Καφές! ends as καφεσ.
    return stripped.replace('ς', 'σ')
        .replaceAll("[^a-z0-9α-ω\\s]", " ")
        .replaceAll("\\s+", " ")
        .trim();
  }

  // Input is normalized first, so only unaccented lowercase Greek letters need mapping.
  private static String toGreeklish(String value) {
    if (value == null) return "";
    String lower = normalize(value);
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < lower.length(); i++) {
      char c = lower.charAt(i);
      switch (c) {
        case 'α': out.append('a'); break;
        case 'β': out.append('v'); break;
        case 'γ': out.append('g'); break;
        case 'δ': out.append('d'); break;
        case 'ε': out.append('e'); break;
        case 'ζ': out.append('z'); break;
        case 'η':
        case 'ι':
        case 'υ': out.append('i'); break;
        case 'θ': out.append("th"); break;
        case 'κ': out.append('k'); break;
        case 'λ': out.append('l'); break;
        case 'μ': out.append('m'); break;
        case 'ν': out.append('n'); break;
        case 'ξ': out.append('x'); break;
        case 'ο':
        case 'ω': out.append('o'); break;
        case 'π': out.append('p'); break;
        case 'ρ': out.append('r'); break;
        case 'σ': out.append('s'); break;
        case 'τ': out.append('t'); break;
        case 'φ': out.append('f'); break;
        case 'χ': out.append("ch"); break;
        case 'ψ': out.append("ps"); break;
        default: out.append(c); break;
      }
    }
    return out.toString();
  }

  // Single-row edit distance.
  private static int levenshtein(String left, String right) {
    // previous holds one row of the distance table and starts as the cost of building each right
    // prefix from nothing; diagonal carries the old value of the cell to the upper left before it
    // is overwritten, so memory stays proportional to the right string's length.
    int[] previous = new int[right.length() + 1];
    for (int index = 0; index < previous.length; index++) previous[index] = index;

    for (int leftIndex = 1; leftIndex <= left.length(); leftIndex++) {
      int diagonal = previous[0];
      previous[0] = leftIndex;
      for (int rightIndex = 1; rightIndex <= right.length(); rightIndex++) {
        int saved = previous[rightIndex];
        int substitution = diagonal + (left.charAt(leftIndex - 1) == right.charAt(rightIndex - 1) ? 0 : 1);
        previous[rightIndex] = Math.min(Math.min(previous[rightIndex], previous[rightIndex - 1]) + 1, substitution);
        diagonal = saved;
      }
    }
    return previous[right.length()];
  }
}

package ice.pilots.html4;

/**
 * A cursor in the text of a document: the current character, word and sentence (-1 for none)
 * and the totals CSSLayout counted. _needsReview asks CSSLayout.checkInit to count again.
 */
class AccessPosition {
    int _characterInDoc = -1;
    int _wordInDoc = -1;
    int _sentenceInDoc = -1;
    int _maxCharacters;
    int _maxWords;
    int _maxSentences;
    boolean _needsReview = true;

    /** Back to no position; the totals are counted again on next use. */
    void clear() {
        _characterInDoc = _wordInDoc = _sentenceInDoc = -1;
        _maxCharacters = _maxWords = _maxSentences = 0;
        _needsReview = true;
    }

    /** Takes the position and totals of another cursor. */
    void copy(AccessPosition from) {
        _characterInDoc = from._characterInDoc;
        _wordInDoc = from._wordInDoc;
        _sentenceInDoc = from._sentenceInDoc;
        _maxCharacters = from._maxCharacters;
        _maxWords = from._maxWords;
        _maxSentences = from._maxSentences;
        _needsReview = from._needsReview;
    }
}

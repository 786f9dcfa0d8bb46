package net.java.dev.ralvatia.xmsg;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/**
 * Wrapper {@link CharacterIterator} for common methods within the library.
 * 
 * @see java.text.CharacterIterator
 */
public class CharIterator implements CharacterIterator {
	/** DONE character. */
	public static final char DONE = CharacterIterator.DONE;
	
	/**
	 * Kept beside the iterator so that getText and substring always work on the same string the
	 * iterator walks.
	 */
	private final String text;
	private final CharacterIterator itr;
	
	/**
	 * Constructor using a string.
	 * @param text string
	 */
	public CharIterator(String text) {
		this.text = text;
		this.itr = new StringCharacterIterator(text);
	}
	
	/**
	 * Clone constructor.
	 * @param iterator original CharIterator
	 */
	private CharIterator(CharIterator iterator) {
		this.text = iterator.text;
		// The underlying iterator is cloned so the copy moves its position on its own, while both
		// share the same immutable string.
		this.itr = (CharacterIterator)iterator.itr.clone();
	}
	
	/**
	 * Returns the string being iterated.
	 * @return the String being iterated
	 */
	public String getText() {
		return this.text;
	}
	
	/**
	 * Returns the substring of the string being iterated.
	 * @param beginIndex
	 * @param endIndex
	 * @return the substring of the string being iterated
	 * @see String#substring(int, int)
	 */
	public String substring(int beginIndex, int endIndex) {
		// Indices are plain string indices, not iterator state, so an out-of-range pair throws
		// StringIndexOutOfBoundsException as String.substring does.
		return text.substring(beginIndex, endIndex);
	}
	
	/* Implement CharacterIterator */
	
	@Override
	public Object clone() {
		return new CharIterator(this);
	}
	
	@Override
	public char current() {
		return itr.current();
	}
	
	@Override
	public char first() {
		return itr.first();
	}
	
	@Override
	public int getBeginIndex() {
		return itr.getBeginIndex();
	}
	
	@Override
	public int getEndIndex() {
		return itr.getEndIndex();
	}
	
	@Override
	public int getIndex() {
		return itr.getIndex();
	}
	
	@Override
	public char last() {
		return itr.last();
	}
	
	@Override
	public char next() {
		return itr.next();
	}
	
	@Override
	public char previous() {
		return itr.previous();
	}
	
	@Override
	public char setIndex(int position) {
		return itr.setIndex(position);
	}
}

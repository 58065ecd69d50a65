/*
 * Prefix tree of uppercase words: each node has 26 children indexed by letter minus 'A', and
 * isWord marks that the path from the root spells a stored word.
 */
package jjy.boggle.camera.cheat;

public class TrieNode
{
	public TrieNode[] child;
	public boolean isWord;

	public TrieNode()
	{
		child = new TrieNode[26];
		isWord = false;
	}

	/**
	 * Call with strptr 0; missing nodes are made along the way.
	 */
	public void add(String word, int strptr)
	{
		if (word.length() == strptr)
			isWord = true;
		else
		{
			char c = word.charAt(strptr);
			if (child[c - 'A'] == null)
				child[c - 'A'] = new TrieNode();
			child[c - 'A'].add(word, strptr + 1);
		}
	}

	public boolean contains(String word)
	{
		if (word.length() == 0)
			return isWord;
		else
		{
			char c = word.charAt(0);
			if (child[c - 'A'] == null)
				return false;
			else
				return child[c - 'A'].contains(word.substring(1));
		}
	}
}

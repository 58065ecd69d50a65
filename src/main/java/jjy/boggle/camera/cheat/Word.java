/*
 * A word with its path of grid cells: pos holds up to 16 (i, j) pairs, and add and remove_last
 * push and pop so a search can backtrack.
 */
package jjy.boggle.camera.cheat;

public class Word
{
	public String word;
	public int size;
	public int[][] pos;

	public Word()
	{
		size = 0;
		pos = new int[16][2];
	}

	public Word(Word anotherWord)
	{
		size = anotherWord.size;
		pos = new int[16][2];
		for (int i = 0; i < size; i++)
		{
			pos[i][0] = anotherWord.pos[i][0];
			pos[i][1] = anotherWord.pos[i][1];
		}
	}

	public void add(int i, int j)
	{
		pos[size][0] = i;
		pos[size][1] = j;
		size++;
	}

	public void remove_last()
	{
		size--;
	}

	@Override
	public String toString()
	{
		String str = word + "\t";
		for (int i = 0; i < size; i++)
			str += "[" + pos[i][0] + ", " + pos[i][1] + "]";
		return str;
	}
}

/*
 * Holds one serializable name string; equals accepts only another BaseName and defers to
 * nameEquals, which compares the two strings.
 */
package app;

import java.io.Serializable;

/**
 * A class that represents the name of an x.509 certificate entity.
 */
public class BaseName
	implements Serializable
{
	static final long serialVersionUID = 2863071845464623355L;

	String name;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean equals(Object other)
	{
		if (other instanceof BaseName)
			return nameEquals((BaseName)other);
		else
			return false;
	}

	public boolean nameEquals(BaseName cert)
	{
		if (cert == null)
			return false;
		// A null argument alone returns false, but this object's own name must be set, since
		// equals is called on it.
		return name.equals(cert.getName());
	}
}

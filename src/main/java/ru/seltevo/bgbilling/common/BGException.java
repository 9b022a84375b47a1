/*
 * Checked exception of the kernel: wraps the cause of a failed operation, such as an SQL error.
 */
package ru.seltevo.bgbilling.common;

public class BGException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public BGException(final Throwable cause)
    {
        super(cause);
    }
}

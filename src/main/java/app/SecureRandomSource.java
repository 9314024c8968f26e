package app;

/**
 * A random source over the platform's strong generator.
 */
public class SecureRandomSource extends RandomSource
{
}

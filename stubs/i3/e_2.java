// Stands in for the Google ads / consent SDK (UMP FormError); no network.
package i3;

public class e_2
{
}

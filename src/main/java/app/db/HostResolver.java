/*
 * Resolves one host name on the thread that runs it and stores the result in address under this
 * object's lock. An unresolvable name leaves address unchanged, null if never set.
 */
package app.db;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostResolver implements Runnable
{
    public String host;

    public InetAddress address;

    public HostResolver(String host)
    {
        this.host = host;
    }

    public void run()
    {
        try
        {
            InetAddress address = InetAddress.getByName(this.host);
            synchronized (this)
            {
                this.address = address;
            }
        }
        catch (UnknownHostException e)
        {
            // discard the exception
        }
    }
}

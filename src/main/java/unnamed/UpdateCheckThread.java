/*
 * Thread body that compares a value from com.mobclick.android.a.d with com.mobclick.android.d.dj,
 * then calls com.mobclick.android.a.b on its agent.
 */
package unnamed;

public final class UpdateCheckThread extends Thread {
    final com.mobclick.android.a agent;

    public UpdateCheckThread(com.mobclick.android.a agent) {
        this.agent = agent;
    }

    @Override
    public final void run() {
        // On a match, b receives false only when e returns true; without a match, b receives true.
        if (com.mobclick.android.a.d(this.agent) == com.mobclick.android.d.dj) {
            if (com.mobclick.android.a.e(this.agent)) {
                com.mobclick.android.a.b(this.agent, false);
            }
        } else {
            com.mobclick.android.a.b(this.agent, true);
        }
    }
}

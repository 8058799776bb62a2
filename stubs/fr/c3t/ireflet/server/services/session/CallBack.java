/*
 * Stand-in for the server's callback: when to call again, and until when.
 */
package fr.c3t.ireflet.server.services.session;

import fr.c3t.ireflet.server.services.campaign.Campaign;

public class CallBack {
    private final long date;
    private final Campaign campaign;
    private final String criterion;
    private final long expirationDelay;

    public CallBack(long date, Campaign campaign, String criterion, long expirationDelay) {
        this.date = date;
        this.campaign = campaign;
        this.criterion = criterion;
        this.expirationDelay = expirationDelay;
    }

    public long getDate() {
        return date;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public String getCriterion() {
        return criterion;
    }

    public long getExpirationDelay() {
        return expirationDelay;
    }
}

/*
 * Holds one economy event's fixed data (a random id, type, initiator, optional counterparty,
 * amount, item text and creation instant) plus a changeable status and failure reason. The
 * constructor sets every fixed field and starts the status at PENDING. Callers then move the
 * status on through setStatus, which rejects null, and may record a reason with setFailureReason.
 */
package com.zenvirel.nxauctionhouse.transaction;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Represents one atomic, traceable economy event.
 */
public final class Transaction {

    private final UUID id;
    private final TransactionType type;
    private final UUID initiator;
    private final UUID counterparty;  // nullable
    private final double amount;
    private final String itemDescription;
    private final Instant createdAt;

    private TransactionStatus status;
    /**
     * Stays null until setFailureReason is called, and that setter also accepts null.
     */
    private String failureReason;

    public Transaction(TransactionType type, UUID initiator, UUID counterparty,
                       double amount, String itemDescription) {
        // The id is generated here and never supplied by the caller, so two records built from the
        // same arguments still get different ids.
        this.id = UUID.randomUUID();
        this.type = Objects.requireNonNull(type, "type");
        this.initiator = Objects.requireNonNull(initiator, "initiator");
        this.counterparty = counterparty;
        this.amount = amount;
        // A null description becomes the empty string, so getItemDescription never returns null.
        this.itemDescription = itemDescription != null ? itemDescription : "";
        this.createdAt = Instant.now();
        this.status = TransactionStatus.PENDING;
    }

    public UUID getId() { return id; }
    public TransactionType getType() { return type; }
    public UUID getInitiator() { return initiator; }
    public UUID getCounterparty() { return counterparty; }
    public double getAmount() { return amount; }
    public String getItemDescription() { return itemDescription; }
    public Instant getCreatedAt() { return createdAt; }
    public TransactionStatus getStatus() { return status; }

    public void setStatus(TransactionStatus status) {
        this.status = Objects.requireNonNull(status, "status");
    }

    public String getFailureReason() { return failureReason; }
    public void setFailureReason(String reason) { this.failureReason = reason; }

    @Override
    public String toString() {
        // Leaves out counterparty, item description, creation time and failure reason.
        return "Transaction{" +
                "id=" + id +
                ", type=" + type +
                ", initiator=" + initiator +
                ", amount=" + amount +
                ", status=" + status +
                '}';
    }
}

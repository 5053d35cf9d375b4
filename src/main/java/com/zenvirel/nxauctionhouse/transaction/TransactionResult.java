/*
 * Carries the outcome of one transaction attempt: a success flag, an optional value, an error
 * message and the Transaction record. The constructor is private, so instances come only from the
 * four static factories. The success factories require a transaction and leave the error null,
 * while the failure factories leave the value null.
 */
package com.zenvirel.nxauctionhouse.transaction;

import java.util.Objects;
import java.util.Optional;

/**
 * Immutable result of a single transaction attempt.
 *
 * @param <T> The type of result value.
 */
public final class TransactionResult<T> {

    private final boolean success;
    private final T value;
    private final String errorMessage;
    private final Transaction transaction;

    private TransactionResult(boolean success, T value, String errorMessage,
                              Transaction transaction) {
        this.success = success;
        this.value = value;
        this.errorMessage = errorMessage;
        this.transaction = transaction;
    }

    public static <T> TransactionResult<T> success(T value, Transaction transaction) {
        Objects.requireNonNull(transaction, "transaction");
        return new TransactionResult<>(true, value, null, transaction);
    }

    public static <T> TransactionResult<T> success(Transaction transaction) {
        Objects.requireNonNull(transaction, "transaction");
        return new TransactionResult<>(true, null, null, transaction);
    }

    /**
     * Rejects a null message, but the transaction may be null here.
     */
    public static <T> TransactionResult<T> failure(String errorMessage, Transaction transaction) {
        Objects.requireNonNull(errorMessage, "errorMessage");
        return new TransactionResult<>(false, null, errorMessage, transaction);
    }

    /**
     * Builds a failure with no transaction, so getTransaction returns null, and the message is not
     * null-checked.
     */
    public static <T> TransactionResult<T> failure(String errorMessage) {
        return new TransactionResult<>(false, null, errorMessage, null);
    }

    public boolean isSuccess() { return success; }
    public boolean isFailure() { return !success; }

    /**
     * A success that holds a null value and any failure both give an empty Optional, so check
     * isSuccess rather than the Optional to tell them apart.
     */
    public Optional<T> getValue() { return Optional.ofNullable(value); }

    public String getErrorMessage() { return errorMessage; }

    public Transaction getTransaction() { return transaction; }

    @Override
    public String toString() {
        // Only failures print the error; the value and transaction are never shown.
        return "TransactionResult{" +
                "success=" + success +
                (success ? "" : ", error='" + errorMessage + '\'') +
                '}';
    }
}

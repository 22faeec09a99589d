package stub;

/** An error answer: the status and the {"detail": ...} text shown to the user. */
final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;

    ApiError(int status, String detail) {
        super(detail);
        this.status = status;
    }
}

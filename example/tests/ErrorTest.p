@Test.
PROCEDURE testThrow:
	UNDO, THROW NEW Progress.Lang.AppError("Order not found", 1).
END PROCEDURE.

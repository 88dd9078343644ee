USING OpenEdge.Core.Assert.

@Test.
PROCEDURE testCaps:
	Assert:Equals("ABC", CAPS("abc")).
END PROCEDURE.

@Test.
PROCEDURE testTrim:
	Assert:Fail("TRIM is not tested yet").
END PROCEDURE.

/*
 * Exercises ComObjectProxy, which serves IDispatch for a plain Java object by reflection on its
 * public methods. Calls arrive either decoded, through getIdOfName and performIDispatchInvoke, or
 * as NDR request bodies through dispatchRequest for a registered IPID. The wire path needs the
 * interface entered first in the static InterfaceDesc.interfaceDescs table. Results come back as
 * Variants and failures as AutomationException codes.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** IDispatch served by reflection on a small Java object. */
public class ComObjectProxyTest
{
  public static class Account
  {
    /**
     * Starts at 0 for each new Account, which the worked results below rely on.
     */
    private int balance;

    public int getBalance() { return balance; }
    public void setBalance(int balance) { this.balance = balance; }
    public int deposit(int amount, short times) { return balance += amount * times; }
    public String describe(String prefix) { return prefix + balance; }
    public void fail() { throw new IllegalStateException(); }
  }

  /**
   * Wraps a value as a Variant of type 12 (VT_VARIANT).
   */
  private static Variant v(Object value)
  {
    return new Variant(null, 12, value);
  }

  /**
   * Returns the code of the AutomationException the call throws. fail throws, so the final return
   * only completes the method.
   */
  private static long codeOf(ComObjectProxy proxy, int dispId, long flags, Variant[] args) throws Exception
  {
    try
    {
      proxy.performIDispatchInvoke(dispId, flags, args);
    }
    catch (AutomationException ae)
    {
      return ae.getCode();
    }
    fail("no AutomationException");
    return 0;
  }

  /**
   * Little-endian with NDR alignment, matching the reader that in builds.
   */
  private static MarshalStream out()
  {
    MarshalStream out = new MarshalStream(true, null);
    out.setAlignmentEnabled(true);
    return out;
  }

  private static UnmarshalStream in(MarshalStream out)
  {
    // Replays the written bytes with the same byte order and alignment, so the reads line up with
    // the writes.
    UnmarshalStream in = new UnmarshalStream(true, new ByteArrayInputStream(out.getBytes()), null);
    in.setAlignmentEnabled(true);
    return in;
  }

  /** GetIDsOfNames (opnum 5) request body for one wide name; reply: max count, DISPID, HRESULT. */
  private static long[] getIdsOfNames(ComObjectProxy proxy, Uuid ipid, String name) throws Exception
  {
    MarshalStream r = out();
    r.writeBytes(new byte[16], 0, 16, null); // riid
    r.writeLongField(1, null, null); // max count of rgszNames
    r.writeLongField(0x20000, null, null); // referent of the one name
    // The name goes as a conformant varying array: max count, offset 0 and actual count, each
    // counting the trailing NUL, then the UTF-16 units. For "deposit" both counts are 8.
    r.writeLongField(name.length() + 1, null, null);
    r.writeLongField(0, null, null);
    r.writeLongField(name.length() + 1, null, null);
    for (int i = 0; i <= name.length(); i++)
      r.writeShortField(i < name.length() ? name.charAt(i) : 0, null, null);
    r.writeLongField(1, null, null); // cNames
    r.writeLongField(0x409, null, null); // lcid
    MarshalStream reply = out();
    assertNull(proxy.dispatchRequest(in(r), reply, ipid, 5));
    UnmarshalStream u = in(reply);
    return new long[] { u.readUnsignedInt(null, null), u.readInt(null, null), u.readUnsignedInt(null, null) };
  }

  @Test
  public void idispatchOnTheWire() throws Exception
  {
    Account account = new Account();
    ComObjectProxy proxy = new ComObjectProxy(account, null);
    Uuid iid = new Uuid(), ipid = new Uuid();
    // The descriptor goes into a static table shared by every test in the JVM.
    InterfaceDesc.interfaceDescs.put(iid, new InterfaceDesc(iid, Object.class, null, 7, null));
    proxy.registerInterface(ipid, iid);

    // Name lookup ignores case: "DEPOSIT" here and "deposit" on the wire give the same id. Unknown
    // names give -1.
    int deposit = proxy.getIdOfName("DEPOSIT");
    assertTrue(deposit > 0 && deposit != proxy.getIdOfName("BALANCE"));
    assertEquals(-1, proxy.getIdOfName("WITHDRAW"));
    assertArrayEquals(new long[] { 1, deposit, 0 }, getIdsOfNames(proxy, ipid, "deposit"));
    assertEquals(0x80020006L, getIdsOfNames(proxy, ipid, "withdraw")[2]); // DISP_E_UNKNOWNNAME

    // Invoke (opnum 6) deposit(3, 4) as a method: DISPPARAMS with the arguments last first
    MarshalStream r = out();
    r.writeLongField(deposit, null, null);
    r.writeBytes(new byte[16], 0, 16, null); // riid
    r.writeLongField(0x409, null, null); // lcid
    r.writeLongField(1, null, null); // DISPATCH_METHOD
    long[] dispParams = { 0x20004, 0, 2, 0, 2, 0x20008, 0x2000c }; // rgvarg, rgdispidNamedArgs, cArgs, cNamedArgs, max count, referents
    for (int i = 0; i < dispParams.length; i++)
      r.writeLongField(dispParams[i], null, null);
    // Arguments go last first, so the VARIANT for 4 comes before the one for 3. deposit(3, 4) adds
    // 3*4 = 12 to a zero balance, and the int 4 is taken by the short parameter times.
    new Variant(null, 3, new Integer(4)).writeTo(r);
    new Variant(null, 3, new Integer(3)).writeTo(r);
    for (int i = 0; i < 3; i++) // cVarRef, max counts of rgVarRefIdx and rgVarRef
      r.writeLongField(0, null, null);
    MarshalStream reply = out();
    assertNull(proxy.dispatchRequest(in(r), reply, ipid, 6));
    assertEquals(12, account.getBalance());
    UnmarshalStream u = in(reply);
    u.readUnsignedInt(null, null); // pVarResult referent
    Variant result = new Variant(null);
    result.readFrom(u);
    assertEquals(new Integer(12), result.getVARIANT());
  }

  @Test
  public void reflection() throws Exception
  {
    Account account = new Account();
    ComObjectProxy proxy = new ComObjectProxy(account, null);
    int deposit = proxy.getIdOfName("DEPOSIT");
    int balance = proxy.getIdOfName("BALANCE");

    // method call, with arguments converted to the parameter types
    assertEquals(new Integer(10), proxy.performIDispatchInvoke(deposit, 1, new Variant[] { v(new Integer(5)), v(new Integer(2)) }).getVARIANT());
    // describe returns its prefix plus the balance of 10 left by the deposit of 5*2.
    assertEquals("b=10", proxy.performIDispatchInvoke(proxy.getIdOfName("DESCRIBE"), 1, new Variant[] { v("b=") }).getVARIANT());

    // property put and get
    assertNull(proxy.performIDispatchInvoke(balance, 4, new Variant[] { v(new Short((short)42)) }));
    // Under flags 4, a property put, setBalance(int) took the Short 42 and no Variant came back.
    // Flags 2 then reads the value through getBalance.
    assertEquals(42, account.getBalance());
    assertEquals(new Integer(42), proxy.performIDispatchInvoke(balance, 2, new Variant[0]).getVARIANT());

    // errors: unknown DISPID, wrong argument count, mismatched type, exception in the method
    assertEquals(0x80020003L, codeOf(proxy, 9999, 1, new Variant[0]));
    assertEquals(0x8002000EL, codeOf(proxy, deposit, 1, new Variant[] { v(new Integer(1)) }));
    assertEquals(0x80020005L, codeOf(proxy, deposit, 1, new Variant[] { v(new java.util.Date()), v(new Integer(1)) }));
    assertEquals(0x80020009L, codeOf(proxy, proxy.getIdOfName("FAIL"), 1, new Variant[0]));
  }

  @Test
  public void namedArguments()
  {
    ComObjectProxy proxy = new ComObjectProxy(new Account(), null);
    Variant a = v("a"), b = v("b");

    // a method call naming its second parameter (DISPID 1): that argument goes to position 1
    Variant[] argv = { a, b };
    // Flags 1 marks a method call. reorderArgs rearranges argv in place and keeps the same Variant
    // objects, as assertSame checks.
    proxy.reorderArgs(argv, new int[] { 1 }, 1L);
    assertNull(argv[0]);
    assertSame(b, argv[1]);

    // a property put's value (DISPID_PROPERTYPUT) goes to position 0
    argv = new Variant[] { a };
    // Flags 4 with DISPID -3 marks the single argument as the put value, which stays at index 0.
    proxy.reorderArgs(argv, new int[] { -3 }, 4L);
    assertSame(a, argv[0]);
  }
}

/*
 * Converts the arguments of a dispatched COM method call to and from a byte stream, guided by the
 * MemberDesc that describes the method's parameters. On the calling side, setVersion and
 * setCausalityId come first; buildRequest then writes a header and the in parameters, and after
 * the call readOutParams fills the caller's one-element holder arrays. On the receiving side,
 * readArgs rebuilds the arguments and writeArgs writes back the out parameters and the return
 * value. Most values go through two passes, switched by the shared marshalIn flag: the first pass
 * moves inline data and pointer ids, and the second moves the referents. pendingIds is a first-in,
 * first-out queue that links the ids read in the first pass to the data read in the second.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

/**
 * Class Marshaller marshals and unmarshals the parameters
 * of Dispatch invocations.
 */
public class Marshaller {

    // COM version written into a request
    int versionMajor = 0;
    int versionMinor = 0;

    // dispatched method call parameters
    Object[] args;

    MemberDesc memberDesc; // method name and parameters
    /**
     * Causality id that buildRequest writes into the request header; it is set through
     * setCausalityId.
     */
    Uuid cid;

    static volatile int sequenceNumber;

    // input stream to unmarshal from
    UnmarshalStream stream;

    // true during the first of the two passes over a value
    boolean marshalIn;

    // pointer ids read in the first pass, claimed in the second pass
    Vector pendingIds = new Vector();


/**
 * Build for sending.
 */

Marshaller(Uuid iid, int methodNumber, Object[] args)
    throws IOException, AutomationException
{
    // Finds the parameter description for method number methodNumber of interface iid. args is
    // kept as given and indexed by parameter position in buildRequest and writeParam.
    this.memberDesc = InterfaceDesc.lookupMember(iid, methodNumber);
    this.args = args;
}

/**
 * Leaves args null. readArgs copes with that by allocating a fresh array, but buildRequest and
 * writeArgs need args to be set.
 */
Marshaller(MemberDesc memberDesc) throws IOException, AutomationException
{
    this.memberDesc = memberDesc;
}

/**
 * Must be called before buildRequest, which writes this id into the header.
 */
void setCausalityId(Uuid cid)
{
    this.cid = cid;
}

String getName()
{
    return memberDesc.name;
}

/**
 * buildRequest refuses to run while versionMajor is still 0, so this must be called first with a
 * nonzero major version.
 */
void setVersion(int major, int minor)
{
    versionMajor = major;
    versionMinor = minor;
}


/**
 * Build for unmarshalling.
 */

Marshaller(UnmarshalStream stream)
{
    // Only the stream is set here; memberDesc stays null. readArgs, writeArgs and readOutParams
    // all read memberDesc, so it has to be assigned before they are used.
    this.stream = stream;
}

/**
 * Rebuilds the call arguments on the receiving side, with one entry per parameter except the last,
 * which is left out of the array. Entries already in args are copied over by index before they are
 * overwritten. A parameter that is not in gets only an empty one-element holder, an in-out
 * parameter gets a holder with the value read, and a plain in parameter is stored directly.
 */
Object[] readArgs(UnmarshalStream stream)
    throws IOException
{
Object[] oldArgs = this.args;
 // Example: a method with params [a, b, retval] gives an array of length 2.
 this.args = new Object[memberDesc.params.length-1];

 if (oldArgs != null)
  {
  for (int i=0; i<oldArgs.length && i<this.args.length; i++) this.args[i] = oldArgs[i];
  }

 this.stream = stream;

 Class[] paramTypes = memberDesc.paramTypes;

 // The parameter types of a bound reflective method take precedence over the stored paramTypes.
 // Holders are built from their component types, so out parameters must be declared as array
 // types.
 if (memberDesc.method != null) paramTypes = memberDesc.method.getParameterTypes();

 for (int i = 0; i < this.args.length; i++)
  {
  if (!memberDesc.params[i].isIn())
   {
   // not sent by the caller: only provide a holder
   this.args[i] = Array.newInstance(paramTypes[i].getComponentType(),1);
   continue;
   }

  // readParam runs both passes for this one parameter, so its pointer ids are queued and consumed
  // before the next parameter is read.
  Object obj = readParam( memberDesc.name, memberDesc.params[i] );

  // the return value is read but not stored
  if (memberDesc.params[i].isRetval()) continue;

  if (memberDesc.params[i].isOut())
   {
   this.args[i] = Array.newInstance(paramTypes[i].getComponentType(),1);
   Array.set(this.args[i], 0, obj);
   }
  else this.args[i] = obj;
 }

 // Every pointer id read in a first pass must have been taken by a second pass; ids left over mean
 // the stream and the descriptions disagree.
 if (!pendingIds.isEmpty())
  throw new RuntimeException(ErrorMessages.UNCLAIMED_POINTER_IDS);

 return this.args;
}

/**
 * Writes the reply on the receiving side: first each out parameter from its holder in args, then
 * the return value arg0 as the last parameter.
 */
void writeArgs(MarshalStream stream, Object arg0)
    throws IOException
{
    stream.writeHeader(8);
    // write out the 'out' parameters

    for (int i=0; i<args.length; i++)
    {
        if (memberDesc.params[i].isOut())
        {
            writeParam(memberDesc.name, memberDesc.params[i], args[i], stream);
        }
    }

    // The last parameter is treated as the return value; when there are no parameters at all,
    // nothing more is written.
    int returnVal = memberDesc.params.length - 1;

    if (returnVal >= 0)
    {
        // Only a by-value return of a non-void type is written. arg0 is wrapped in a one-element
        // array so that writeParam can unwrap it like a holder when the parameter is flagged out.
        if (memberDesc.params[returnVal].isByValue()
         && memberDesc.params[returnVal].vt != 24) // VT_VOID
            writeParam(memberDesc.name, memberDesc.params[returnVal], new Object[] { arg0 }, stream);
    }
}

/**
 * Builds a marshalled request and returns it.
 */

MarshalStream buildRequest()
    throws IOException
{
    MarshalStream stream = new MarshalStream(true, null);

    // A major version of 0 means setVersion was never called.
    if (versionMajor == 0)
        throw new RuntimeException(ErrorMessages.COM_VERSION_NOT_INITIALIZED);

    stream.writeHeader(5*8);
    stream.setAlignmentEnabled(true);
    stream.beginTrace(memberDesc.name + decodeString("") );
    stream.beginTrace(decodeString(""));
    stream.beginTrace(decodeString(""));
    // The header carries the two version numbers as shorts, then two zero long fields, the
    // causality id and one more zero field, in this fixed order. After the header, only parameters
    // flagged in are written, each taken from args at the same index as its description.
    stream.writeShortValue(versionMajor, decodeString(""), decodeString(""));
    stream.writeShortValue(versionMinor, decodeString(""), decodeString(""));
    stream.endTrace();
    stream.writeLongField(0L, decodeString(""), decodeString(""));
    stream.writeLongField(0L, decodeString(""), decodeString(""));
    stream.writeUuid(cid, decodeString(""));
    stream.writeLongField(0L, decodeString(""), decodeString(""));
    stream.endTrace();

    // write out the 'in' parameters
    for (int i=0; i<memberDesc.params.length; i++)
      if (memberDesc.params[i].isIn())
        writeParam(memberDesc.name, memberDesc.params[i], args[i], stream);

    return stream;
}

/**
 * Writes a parameter.
 *
 * @param methodName name of the method, used in value names
 * @param param the parameter to marshal
 * @param argIn the argument value
 * @param stream the stream to marshal into
 * @exception java.io.IOException thrown on an I/O error
 */

private void writeParam(String methodName, Param param, Object argIn, MarshalStream stream)
    throws IOException
{
  // Each parameter starts in the first pass; every branch below clears the flag again before its
  // second pass.
  marshalIn = true;

  // Clears the 0x4000 (VT_BYREF) bit so that a by-reference type is handled by its base type.
  int vt = param.vt & ~0x4000;

  Object arg;

  // Out parameters arrive as one-element holders, and the value to write is element 0.
  if (param.isOut()) arg = Array.get(argIn, 0);
  else arg = argIn;

  // An array without fixed dimensions is written in one go as a Variant with the VT_ARRAY bit,
  // outside the two-pass scheme.
  if (param.isArray() && param.fixedArrayDimensions == null)
  {
  Variant in=new Variant(param.name, vt | 0x2000, arg); // 0x2000 = VT_ARRAY
  in.writeNamed(stream, param.name);
  return;
  }

  if (param.isArray())
  {
   // For a fixed-size array, only the first dimension is used. All elements are written once per
   // pass after aligning to the element type; for example, dimensions {4} write four elements and
   // then the same four again.
   stream.writeHeader(alignmentOf(param));
   for (int i = 0; i < param.fixedArrayDimensions[0]; i++)
   {
     writeValueNamed(param, Array.get(arg, i), methodName+decodeString("")+param.name+""+i+"", stream );
   }

   // second pass
   marshalIn = false;
   for (int i = 0; i < param.fixedArrayDimensions[0]; i++)
   {
     writeValueNamed(param, Array.get(arg, i), methodName+decodeString("")+param.name+""+i+"", stream );
   }
   return;
  }

  // Check whether this param is an explicitly-sized array
  if (param.arraySizeParamIndex != -1)
  {
     // Write the array sizes
     int arrayLen;

     // The length comes from the argument at arraySizeParamIndex, unwrapped from its holder when
     // that parameter is out.
     if (memberDesc.params[param.arraySizeParamIndex].isOut())
       arrayLen = ((Number) Array.get(args[param.arraySizeParamIndex], 0)).intValue();
     else
       arrayLen = ((Number) args[param.arraySizeParamIndex]).intValue();

     // Three long fields come before the elements: the length, zero, and the length again.
     // Example: arrayLen 3 writes 3, 0, 3 and then three elements in each pass.
     stream.writeLongField((long) arrayLen, decodeString(""), decodeString(""));
     stream.writeLongField(0L, decodeString(""), decodeString(""));
     stream.writeLongField((long) arrayLen, decodeString(""), decodeString(""));

     // The same bare value is written in both passes, so the reader sees a one-element array.
     if ((arrayLen == 1) && !arg.getClass().isArray())
     {
       // a single element given without an array
       writeValueNamed(param, arg, methodName+decodeString("")+param.name, stream );
       marshalIn = false;
       writeValueNamed(param, arg, methodName+decodeString("")+param.name, stream );
       return;
     }

     for (int i = 0; i < arrayLen; i++)
      writeValueNamed(param, Array.get(arg, i), methodName+decodeString("")+param.name+""+i+"", stream );

     // second pass
     marshalIn = false;
     for (int i = 0; i < arrayLen; i++)
      writeValueNamed(param, Array.get(arg, i), methodName+decodeString("")+param.name+""+i+"", stream );
     return;
  }

  // A plain parameter passes the same value through writeValueNamed twice: first its inline data,
  // then any referent.
  writeValueNamed(param, arg, methodName+decodeString("")+param.name, stream );
  marshalIn = false;
  writeValueNamed(param, arg, methodName+decodeString("")+param.name, stream );
}

/**
 * Reads a parameter ( used internally )
 */

private Object readParam(String methodName, Param param)
    throws IOException
{
    long arrayLen;

    marshalIn = true;
    int vt = param.vt & ~0x4000;

    if (param.isArray())
    {
        if (param.fixedArrayDimensions == null)
        {
            // A variable array starts with a 32-bit value. Zero yields null; otherwise
            // Variant.readAs reads the array from the same stream using the full param.vt.
            int len=stream.readInt(param.name+decodeString(""), decodeString(""));
            if (len != 0)
            {
                Variant out = new Variant(param.name);
                return out.readAs(stream, param.vt);
            }
            else return null;
        }

        // Only one-dimensional fixed arrays are supported.
        if (param.fixedArrayDimensions.length != 1)
            throw new RuntimeException(ErrorMessages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);

        // The element type comes from the reflective field behind the parameter, so param.field
        // must be set for fixed arrays.
        Object arg = Array.newInstance( param.field.getType().getComponentType(), param.fixedArrayDimensions[0] );

        stream.alignTo(alignmentOf(param));

        // First pass: each slot gets its inline value. A slot stays at its default when readValue
        // returns null for a pointer whose id was queued.
        for(int i=0; i<param.fixedArrayDimensions[0]; i++)
        {
         Object nestedVal = readValue(param, null, param.name + "" + i + "");

         if (nestedVal != null) Array.set(arg, i, nestedVal);
        }

        // second pass
        marshalIn = false;
        // Second pass: each first-pass element is handed back, so scalars return unchanged and
        // pointer slots are filled from the queued ids. A null result keeps the existing slot.
        for(int i=0; i<param.fixedArrayDimensions[0]; i++)
        {
         Object nestedVal = readValue(param, Array.get(arg, i), param.name + "" + i + "");

         if (nestedVal != null) Array.set(arg, i, nestedVal);
        }
        return arg;
    }

    if (param.arraySizeParamIndex != -1)
    {
        // Of the three length fields that writeParam writes, only the third is used. Example: 3,
        // 0, 3 gives a three-element array of param.assocClass.
        stream.readUnsignedInt(decodeString(""), decodeString(""));
        stream.readUnsignedInt(decodeString(""), decodeString(""));
        arrayLen = checkedLength(stream.readUnsignedInt(decodeString(""), decodeString("")));

        marshalIn = true;
        Object arg = Array.newInstance(param.assocClass, (int)arrayLen);

        for (int i = 0; i < arrayLen; i++)
          Array.set( arg, i, readValue( param, null, param.name + "" + i + "" ) );

        marshalIn = false;
        for (int i = 0; i < arrayLen; i++)
          Array.set(arg, i, readValue(param, Array.get(arg, i), param.name + "" + i + ""));

        return arg;
    }

    // For a scalar, the first pass reads the value. The second pass returns it as passed, or, for
    // a pointer type, reads the referent using the queued id.
    Object arg = readValue(param, null, param.name);
    marshalIn = false;
    return readValue( param, arg, param.name );
}

/**
 * Writes one value in the current pass.
 *
 * @param param the parameter (or struct field) descriptor
 * @param oarg the value to write
 * @param paramName the name of the parameter (or struct field) being marshalled
 * @param stream The marshalling stream
 * @exception java.io.IOException thrown on an I/O error
 */
private void writeValueNamed(Param param, Object oarg, String paramName,
			     MarshalStream stream)
    throws IOException
{
  Number value;

  int vt = param.vt & ~0x4000;
  Uuid elementUuid = param.assocUuid;

  // The first pass writes the inline part of the value; the second pass, in the else branch,
  // writes only referents.
  if (marshalIn)
  {
    // value gives the numeric cases a Number. A Character becomes its code as a Short, and
    // anything else, including null, becomes 0; the cases that use oarg directly ignore it.
    if (oarg instanceof Number) value = (Number) oarg;
    else
    {
      if (oarg instanceof Character) value = new Short((short)((Character)oarg).charValue());
      else value = new Long(0);
    }


  switch (vt)
  {
    case 2: // VT_I2
    case 18: // VT_UI2
      stream.writeShortField(value.shortValue(), paramName, decodeString(""));
      break;

    case 3: // VT_I4
    case 19: // VT_UI4
    case 22: // VT_INT
    case 23: // VT_UINT
    case 24: // VT_VOID
      stream.writeIntField(value.intValue(), paramName, decodeString(""));
      break;

    case 4: // VT_R4
      stream.writeFloat(value.floatValue(), paramName, decodeString(""));
      break;

    case 5: // VT_R8
      stream.writeDouble(value.doubleValue(), paramName, decodeString(""));
      break;

    case 6: // VT_CY
    case 20: // VT_I8
    case 21: // VT_UI8
      stream.writeAlignedHyper(value.longValue(), paramName, decodeString(""));
      break;

    case 7: // VT_DATE
      stream.writeDate((Date) oarg, paramName);
      break;

    case 8: // VT_BSTR
      // A string is not written inline here. This pass writes only a fixed 4-aligned entry, and
      // the characters follow in the second pass through writeBstring.
      stream.writeHeader(4);
      stream.writeStringBytes(decodeString(""), decodeString(""));
      break;

    case 9: // VT_DISPATCH
    case 13: // VT_UNKNOWN
      // Push a referent
      stream.writeHeader(4);
      // An interface pointer contributes only a pointer id here: 0 for null, otherwise a fresh id
      // from nextCallId. The object reference follows in the second pass.
      stream.writeLongField( oarg == null ? 0L : stream.nextCallId(), decodeString(""), decodeString(""));
      break;

    case 10: // VT_ERROR
    case 25: // VT_HRESULT
      stream.writeLongField(value.longValue(), paramName, decodeString(""));
      break;

    case 11: // VT_BOOL
      // True is written as -1, and false or null as 0, which is the VARIANT_BOOL convention.
      if (oarg != null)
       stream.writeShortField(((Boolean) oarg).booleanValue() ? -1 : 0, paramName, decodeString(""));
      else
       stream.writeShortField(0, paramName, decodeString(""));
      break;

    case 12: // VT_VARIANT
      stream.writeHeader(4);
      stream.writeStringBytes(decodeString(""), decodeString(""));
      break;

    case 14: // VT_DECIMAL
      stream.writeDecimal((BigDecimal) oarg, paramName);
      break;

    case 16: // VT_I1
    case 17: // VT_UI1
      stream.writeByteField(value.byteValue(), paramName, decodeString(""));
      break;

    case 29: // VT_USERDEFINED
      // A record is written inline by writeStruct in this pass; other user-defined kinds are
      // treated as interface pointers.
      if (param.assocKind == 1) // TKIND_RECORD
      {
        writeStruct(oarg, stream);
        break;
      }
      stream.writeHeader(4);
      stream.writeLongField( oarg == null ? 0L : stream.nextCallId(), decodeString(""), decodeString(""));
      break;

    case 30: // VT_LPSTR
      {
        // A null string is written as empty. The length is written twice with a zero between, as
        // for sized arrays, before the bytes.
        String str = (String) oarg;
        if (str == null) str = "";
        if (str.length() == 0 || str.charAt(str.length() - 1) != '\0') str = str + "";
        stream.writeLongField((long) str.length(), decodeString(""), decodeString(""));
        stream.writeLongField(0L, decodeString(""), decodeString(""));
        stream.writeLongField((long) str.length(), decodeString(""), decodeString(""));
        stream.writeStringBytes(str, paramName);
        break;
      }

    case 31: // VT_LPWSTR
      {
        String str = (String) oarg;
        if (str == null) str = "";
        if (str.length() == 0 || str.charAt(str.length() - 1) != '\0') str = str + "";
        stream.writeLongField((long) str.length(), decodeString(""), decodeString(""));
        stream.writeLongField(0L, decodeString(""), decodeString(""));
        stream.writeLongField((long) str.length(), decodeString(""), decodeString(""));
        stream.writeWideString(str, paramName);
        break;
      }

    case 36: // VT_RECORD
      writeStruct(oarg, stream);
      break;

    default:
      // Any other type code is rejected, with the parameter name and the masked code in the
      // message.
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, paramName, Integer.toString(vt)));
  }
  }

   else switch (vt)
    {
     // In the second pass, only types that queued a referent in the first pass, plus records,
     // write anything; scalar types fall to the default case and write nothing.
     case 8: // VT_BSTR
      stream.writeBstring( (String) oarg, paramName );
      break;

     case 9: // VT_DISPATCH
      // A null reference writes nothing, matching the 0 id from the first pass; a missing
      // interface id defaults to IDispatch.
      if (oarg != null)
      {
        if (elementUuid == null) elementUuid = ComConstants.IID_IDISPATCH;
        LicenseRegistry.getObjRef2(oarg, elementUuid, null).writeInterface(stream, elementUuid, (false));
      }
      break;

     case 12: // VT_VARIANT
      {
      Variant variant;

      if (oarg instanceof Variant)
      {
       Variant in=(Variant)oarg;

       // A missing-parameter Variant and a null argument both become a VT_ERROR Variant carrying
       // DISP_E_PARAMNOTFOUND. Any other value is wrapped in a Variant of type 12.
       if (in.vt == Variant.VT_ERROR && in.returnValue == Variant.DISP_E_PARAMNOTFOUND)
          variant = new Variant(paramName, Variant.VT_ERROR, Variant.DISP_E_PARAMNOTFOUND);
       else variant = new Variant(paramName, 12, oarg);
      }
      else
      {
       if (oarg == null) variant = new Variant(paramName, Variant.VT_ERROR, Variant.DISP_E_PARAMNOTFOUND);
       else variant = new Variant(paramName, 12, oarg);
      }

      // The variant body is aligned to 8, matching the alignTo(8) in readValue.
      stream.writeHeader(8);
      variant.writeValue(stream);
      break;
      }

     case 13: // VT_UNKNOWN
      if (oarg != null)
      {
        if (elementUuid == null) elementUuid = ComConstants.IID_IUNKNOWN;
        LicenseRegistry.getObjRef2(oarg, elementUuid, null).writeInterface(stream, elementUuid, (false));
      }
      break;

     case 29: // VT_USERDEFINED
      if (param.assocKind == 1) // TKIND_RECORD
      {
        writeStruct( oarg, stream );
        break;
      }
      // A non-record user-defined type is written as an interface reference using the parameter's
      // own assocUuid, which has no default here.
      if (oarg != null)
        LicenseRegistry.getObjRef2(oarg, elementUuid, null).writeInterface(stream, elementUuid, (false));
      break;

     case 36: // VT_RECORD
      writeStruct( oarg, stream );
      break;

     default:
      break;
    }
}

/**
 * Writes a structure's fields in the order its StructDesc lists them, once per pass, so callers
 * invoke it in both passes. In the first pass it aligns the struct and writes each field's inline
 * part; in the second pass the referents follow.
 */
void writeStruct(Object obj, MarshalStream stream)
   throws IOException
{
   StructDesc desc = StructDesc.forClass(obj.getClass());
   Param[] fields = desc.fields;
   if (fields == null)
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.DO_NOT_KNOW_HOW_TO_MARSHAL, desc));

   if (marshalIn)
    stream.writeHeader(desc.getAlignment());

   stream.beginTrace(decodeString("") + desc.targetClass);

   for (int i = 0; i < fields.length; i++)
   {
     Object structField = null;
     try
     {
       // Field values are read reflectively; an access failure is logged and rethrown unchecked.
       structField = fields[i].field.get(obj);
     }
     catch (IllegalAccessException ex)
     {
       Log.logMessage (ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, ex, fields[i].field));
       throw new RuntimeException (ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, ex, fields[i].field));
     }

     int vt = fields[i].vt & ~0x4000;

     if (fields[i].isArray())
     {
       // For a variable array inside a struct, the first pass writes a 4-aligned entry. The second
       // pass writes the array as a Variant and copies its bytes in after aligning to 4.
       if (fields[i].fixedArrayDimensions == null)
       {
        if (marshalIn)
        {
          stream.writeHeader(4);
          stream.writeStringBytes(decodeString(""), decodeString(""));
        }
        else
        {
         Variant variant = new Variant(fields[i].name, vt | 0x2000, structField);

         // the array is written to a separate stream first
         MarshalStream tmpstream = stream.newEmptyStream();
         variant.writeTo(tmpstream, fields[i].name);
         stream.writeHeader(4);
         byte bytes[]=tmpstream.getBytes();
         stream.writeBytes(bytes, 0, bytes.length, decodeString(""));
        }

        continue;
       }

       // In the first pass, a fixed array is aligned to its element type and written element by
       // element under the field name; the second pass uses indexed names.
       if (marshalIn)
       {
        stream.writeHeader(alignmentOf(fields[i]));

        for (int j = 0; j < fields[i].fixedArrayDimensions[0]; j++)
          writeValueNamed(fields[i], Array.get(structField, j), fields[i].name, stream);
        continue;
       }

       for (int j = 0; j < fields[i].fixedArrayDimensions[0]; j++)
       {
         writeValueNamed(fields[i], Array.get(structField, j), fields[i].name + "" + j + "", stream);
       }
     }
     else
     {
      writeValueNamed(fields[i], structField, fields[i].name, stream);
     }
   }

   stream.endTrace();
}

/**
 * Reads out parameters after a call. The results are stored
 * into the holders of the argument array.
 *
 * @param stream the <code>UnmarshalStream</code> to unmarshal from
 * @exception java.io.IOException thrown on an I/O error
 */
void readOutParams(UnmarshalStream stream)
    throws IOException
{
    // Each parameter flagged out is read with both passes and placed into element 0 of its holder
    // in args.
    this.stream = stream;

    int i;
    for (i=0; i<memberDesc.params.length; i++)
    {
        if (memberDesc.params[i].isOut())
        {
            Object obj = readParam(memberDesc.name, memberDesc.params[i]);
            try
            {
                // A missing holder is replaced by a new Object[1], which accepts any value.
                if (args[i] == null)
                {
                    args[i] = new Object[1];
                }
               Array.set(args[i], 0, obj);
            }
            catch (IllegalArgumentException ex)
            {
                // Array.set fails when the holder's element type does not fit the value. A holder
                // of the class loaded by name is filled with a VariantEnumeration built from the
                // value; that class is looked up once and cached in variantEnumClass.
                if (args[i].getClass() == (variantEnumClass != null ? variantEnumClass : (variantEnumClass=loadClass(decodeString(""))) ) )
                {
                  Array.set(args[i], 0, new VariantEnumeration( obj ) );
                  continue;
                }

                // an array holder whose element type differs: coerce the array
                Class c = args[i].getClass().getComponentType();
                // If the holder's element type is itself an array type and the value is an array,
                // Variant.coerceArray converts the value to the holder's component type. Any
                // failure, like any other mismatch, becomes a RuntimeException that carries the
                // value, the holder and the parameter.
                if (c.isArray() && obj.getClass().isArray())
                {
                    try
                    {
                        Array.set(args[i], 0, Variant.coerceArray(obj, c.getComponentType()) );
                    }
                    catch (Throwable e)
                    {
                        Object[] ars = new Object[3];
                        ars[0] = obj;
                        ars[1] = args[i];
                        ars[2] = memberDesc.params[i];
                        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_VALUE, ars));
                    }
                }
                else
                {
                    Object[] ars = new Object[3];
                    ars[0] = obj;
                    ars[1] = args[i];
                    ars[2] = memberDesc.params[i];
                    throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_VALUE, ars));
                }
            }
        }
    }

    // As in readArgs, every queued pointer id must have been claimed, and the message lists the
    // ones left over.
    if (!pendingIds.isEmpty())
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.UNCLAIMED_POINTER_IDS, pendingIds));
}

/**
 * Leaves every field at its default, so stream must be set before readStruct or readValue is used.
 */
Marshaller() {}

/**
 * Reads a structure of class type in the pass chosen by marshalIn and returns the instance. The
 * first pass gets a null obj, creates the instance through its no-argument constructor and reads
 * the inline values. The second pass must get that same instance back, and fills the referents
 * into it.
 */
Object readStruct(Class type, Object obj)
    throws IOException
{
   StructDesc desc = StructDesc.forClass(type);
   Param[] fields = desc.fields;
   if (fields == null)
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.DO_NOT_KNOW_HOW_TO_MARSHAL, type));

   // Only the first pass aligns, matching writeStruct, which also aligns only then.
   if (marshalIn) stream.alignTo(desc.getAlignment());

   stream.beginTrace(decodeString("") + desc.targetClass + decodeString("") + marshalIn );

   if (obj == null)
   {
    // A null obj in the second pass means the first pass did not run for this structure.
    if (!marshalIn) throw new RuntimeException(ErrorMessages.STRUCTURE_NULL_ON_SECOND_PASS);

    try
    {
     obj = type.newInstance();
    }
    catch (InstantiationException ex)
    {
     Log.logMessage(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, ex, type));
     throw new RuntimeException (ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, ex, type));
    }
    catch (IllegalAccessException ex)
    {
     Log.logMessage(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, ex, type));
     throw new RuntimeException (ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, ex, type));
    }
   }

   for (int i = 0; i < fields.length; i++)
   {
     Object structField = null;

     if (fields[i].isArray())
     {
       if (fields[i].fixedArrayDimensions == null)
       {
        if (marshalIn)
        {
         // A variable-size array field queues its pointer id in the first pass, and the second
         // pass takes the oldest queued id, so fields must be visited in the same order both
         // times. An id of 0 leaves the field untouched.
         int pointerId = stream.readInt(fields[i].name + decodeString(""), decodeString(""));
         pendingIds.addElement(new Integer(pointerId));
        }
        else
        {
         int pointerId = ((Integer) pendingIds.firstElement()).intValue();
         pendingIds.removeElementAt(0);
         if (pointerId != 0)
         {
          Variant in = new Variant(fields[i].name);
          structField = in.readAs(stream, fields[i].vt);
         }
        }
       }
       else
       {
       if (fields[i].fixedArrayDimensions.length != 1)
        throw new RuntimeException(ErrorMessages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);

       // The first pass allocates a new array of the declared length; the second pass reuses the
       // array that the first pass stored in the field.
       if (marshalIn)
        structField = Array.newInstance(fields[i].field.getType().getComponentType(), fields[i].fixedArrayDimensions[0]);
       else
       try
       {
        structField = fields[i].field.get(obj);

        if (structField == null)
         Log.logMessage(ErrorMessages.translate(ErrorMessages.INTERNAL_ERROR_ON, obj));
       }
       catch (IllegalAccessException ex)
       {
        Log.logMessage(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, ex, fields[i].field));
        throw new RuntimeException (ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, ex, fields[i].field));
       }

       if (marshalIn) stream.alignTo(alignmentOf(fields[i]));

       // Elements go through readValue with null in the first pass and the stored element in the
       // second; a null result keeps the slot as it is.
       for(int j = 0; j < fields[i].fixedArrayDimensions[0]; j++)
       {
        Object elementObj;

        if (marshalIn) elementObj = null;
        else elementObj = Array.get(structField, j);

        Object nestedVal = readValue(fields[i], elementObj,
			       fields[i].name + "" + j + "");
         if (nestedVal != null)
          Array.set(structField, j, nestedVal);
           }
       }
       }
       else
       {
        // In the second pass the current field value is read back, so readValue can return scalars
        // unchanged and use it for nested records.
        if (!marshalIn)
         try
         {
          structField = fields[i].field.get(obj);
         }
         catch (IllegalAccessException ex)
         {
          Log.logMessage(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, ex, fields[i].field));
          throw new RuntimeException (ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, ex, fields[i].field));
         }

         structField = readValue(fields[i], structField);
       }

     // Only non-null results are stored, so a null pointer or a skipped array leaves the field's
     // previous value.
     if (structField != null)
     {
      try
      {
       fields[i].field.set(obj, structField);
      }
      catch(IllegalAccessException ex)
      {
       Log.logMessage(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_FIELD, ex, fields[i].field));
       throw new RuntimeException (ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_FIELD, ex, fields[i].field));
      }
     }
  }

  stream.endTrace();

  return obj;
}

/**
 * Uses the parameter's own name as the label.
 */
private Object readValue(Param param, Object field)
    throws IOException
{
   return readValue(param, field, param.name);
}

/**
 * Reads one value in the pass given by marshalIn. The first pass returns inline values, and for
 * pointer types it queues the id read from the stream and returns null. The second pass returns
 * field unchanged for inline types; for pointer types it consumes the oldest queued id and reads
 * the referent unless that id is 0.
 */
private Object readValue(Param param, Object field, String paramName)
    throws IOException
{
  int vt = param.vt & ~0x4000;

  if (marshalIn)
  {
    int pointerId = 0;

    switch (vt)
    {
     case 2: // VT_I2
     case 18: // VT_UI2
      return new Short(stream.readShort(decodeString(""), paramName));

     case 3: // VT_I4
     case 19: // VT_UI4
     case 22: // VT_INT
     case 23: // VT_UINT
      return new Integer(stream.readInt(decodeString(""), paramName));

     case 4: // VT_R4
       return new Float(stream.readFloatValue(decodeString(""), paramName));

     case 5: // VT_R8
       return new Double(stream.readDouble(decodeString(""), paramName));

     case 6: // VT_CY
     case 20: // VT_I8
     case 21: // VT_UI8
      return new Long(stream.readAlignedLong(decodeString(""), paramName));

     case 7: // VT_DATE
      return stream.readDate(paramName);

     // Strings, interfaces and variants carry only a pointer id inline; the break leads to the id
     // read below.
     case 8: // VT_BSTR
     case 9: // VT_DISPATCH
     case 12: // VT_VARIANT
     case 13: // VT_UNKNOWN
      break;

     case 10: // VT_ERROR
     case 25: // VT_HRESULT
      // The value is read as unsigned, so an HRESULT with the high bit set comes back as a
      // positive Long.
      return new Long(stream.readUnsignedInt(paramName, decodeString("")));

     case 11: // VT_BOOL
      // Any nonzero short counts as true, not only -1.
      return new Boolean(stream.readShort(paramName, decodeString(""))!=0);

     case 14: // VT_DECIMAL
         return stream.readDecimal(paramName);

     case 16: // VT_I1
     case 17: // VT_UI1
      return new Byte((byte) stream.readByte(decodeString(""), paramName));

     case 29: // VT_USERDEFINED
       // TKIND_DISPATCH, TKIND_INTERFACE and TKIND_COCLASS are pointers
       if (param.assocKind != 4
        && param.assocKind != 3
        && param.assocKind != 5 )
       {
        // Records are read inline through readStruct; kinds other than the three pointer kinds are
        // rejected.
        if (param.assocKind == 1) // TKIND_RECORD
	  return readStruct(param.assocClass, field);

        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.TKIND_NOT_SUPPORTED, Integer.toString(param.assocKind), param));
       }
       break;

     case 30: // VT_LPSTR
      {
       // Of the three counts, only the first is used as the length, and a trailing NUL is dropped.
       // Example: counts 3, 0, 3 followed by a, b, NUL give "ab".
       int len = checkedLength(stream.readUnsignedInt(decodeString(""), decodeString("")));
       stream.readUnsignedInt(decodeString(""), decodeString(""));
       stream.readUnsignedInt(decodeString(""), decodeString(""));
       String str = stream.readFixedString(len, paramName);
       if (len != 0 && str.charAt(len - 1) == '\0') str = str.substring(0, len - 1);
       return str;
      }

     case 31: // VT_LPWSTR
      {
       // Same layout as VT_LPSTR, but len counts wide characters, which readChars reads.
       int len = checkedLength(stream.readUnsignedInt(decodeString(""), decodeString("")));
       stream.readUnsignedInt(decodeString(""), decodeString(""));
       stream.readUnsignedInt(decodeString(""), decodeString(""));
       String str = stream.readChars(paramName, len);
       if (len != 0 && str.charAt(len - 1) == '\0') str = str.substring(0, len - 1);
       return str;
      }

     case 36: // VT_RECORD
	  return readStruct(param.assocClass, field);

     default:
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, paramName, Integer.toString(vt)));
    }

    // a referent follows: its pointer id is claimed in the second pass
    pointerId = stream.readInt(paramName+decodeString(""), decodeString(""));
    pendingIds.addElement(new Integer(pointerId));
    return null;
  }
  else switch (vt)
  {
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 10:
    case 11:
    case 14:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 25:
    case 30:
    case 31:
        // In the second pass, inline types were already produced by the first pass, so that value
        // is handed back.
        return field;

    case 36: // VT_RECORD
	  // A record gets its second pass in place through readStruct.
	  return readStruct(param.assocClass, field);

    default:
      // a record is read in place: no pointer id was pushed for it
      if (vt == 29 && param.assocKind == 1) return readStruct(param.assocClass, field);
      // The oldest queued id belongs to this value because both passes visit values in the same
      // order. An id of 0 means a null pointer, and nothing follows in the stream.
      int pointerId = ((Integer) pendingIds.firstElement()).intValue();
      pendingIds.removeElementAt(0);
      if (pointerId == 0) return null;

      switch (vt)
       {
	case 8: // VT_BSTR
	      return stream.readCountedString(paramName);

	case 9: // VT_DISPATCH
	case 13: // VT_UNKNOWN
      {
       // Builds an object reference from the stream. If it resolves to a locally known object,
       // that object is returned; otherwise InterfaceDesc.lookup is given the reference and its
       // own interface id.
       StdObjRef objRef = new StdObjRef(false, stream);
       Object obj = LicenseRegistry.resolveObject(objRef);

       return obj == null ? InterfaceDesc.lookup(objRef, objRef.iid) : obj;
      }

	case 12: // VT_VARIANT
      {
	    Variant variant = new Variant(paramName);
	    // Variant bodies are aligned to 8 on both sides.
	    stream.alignTo(8);
            variant.readFrom(stream);
            return variant.getVARIANT();
      }

      case 29: // VT_USERDEFINED
      {
       if (param.assocKind != 4 && param.assocKind != 3 &&
           param.assocKind != 5 )
       {
        if (param.assocKind == 1) return readStruct(param.assocClass, field);
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.TKIND_NOT_SUPPORTED, Integer.toString(param.assocKind), param));
       }

        // For pointer kinds, a locally resolved object wins. Otherwise the reference is wrapped in
        // the parameter's Java class when one is known, or else looked up by the declared
        // interface id.
        StdObjRef objRef = new StdObjRef(false, stream);
        Object obj = LicenseRegistry.resolveObject(objRef);

        if (obj != null) return obj;
        if (param.assocClass != null) return param.wrap(objRef);
        return InterfaceDesc.lookup(objRef, param.assocUuid);
      }

    default:
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, paramName, Integer.toString(vt)));
    }
  }
}

/**
 * Returns the byte alignment used before a value of param's type: 1, 2, 4 or 8 by size, and 4 for
 * interface-like user types. Records align to 4 when the parameter is an array and otherwise to
 * the structure's own alignment. Unknown types log a message and return 0. Example: VT_R8 gives 8,
 * and a VT_I2 with the 0x4000 bit set still gives 2 because the bit is masked off.
 */
static int alignmentOf(Param param)
{
    switch (param.vt & ~0x4000)
    {
     case 2:  // VT_I2
     case 11: // VT_BOOL
     case 18: // VT_UI2
      return 2;
     case 3:  // VT_I4
     case 4:  // VT_R4
     case 8:  // VT_BSTR
     case 9:  // VT_DISPATCH
     case 10: // VT_ERROR
     case 13: // VT_UNKNOWN
     case 19: // VT_UI4
     case 22: // VT_INT
     case 23: // VT_UINT
     case 25: // VT_HRESULT
      return 4;
     case 5:  // VT_R8
     case 6:  // VT_CY
     case 7:  // VT_DATE
     case 12: // VT_VARIANT
     case 20: // VT_I8
     case 21: // VT_UI8
      return 8;
     case 16: // VT_I1
     case 17: // VT_UI1
      return 1;
     case 29: // VT_USERDEFINED
       if (param.assocKind != 4
        && param.assocKind != 3
        && param.assocKind != 5 )
          break;
       return 4;
     case 36: // VT_RECORD
      break;
     default:
      Log.logMessage(ErrorMessages.translate(ErrorMessages.UNKNOWN_ALIGNMENT_FOR, param));
      return 0;
    }

    // Only records reach this point: an array parameter aligns to 4, and anything else uses the
    // alignment that StructDesc computes for assocClass.
    if (param.isArray()) return 4;

    return StructDesc.structAlignment( param.assocClass );
}

// a length read from the stream must fit a Java array
private static int checkedLength(long len) throws IOException
{
  // Example: an unsigned count of 4294967295 exceeds Integer.MAX_VALUE and raises an IOException
  // instead of producing a negative array size.
  if (len < 0 || len > Integer.MAX_VALUE)
    throw new IOException("invalid length: " + len);
  return (int) len;
}

// cached result of loadClass, used by readOutParams
static Class variantEnumClass = null;

/**
 * Resolves a class by name; a missing class becomes NoClassDefFoundError, an Error rather than a
 * checked exception.
 */
static Class loadClass(String s)
{
  try
  {
   return Class.forName(s);
  }
  catch (ClassNotFoundException e)
  {
   throw new NoClassDefFoundError(e.getMessage());
  }
}

// decodes an obfuscated string literal
private static String decodeString( String s )
 {
  char data[] = s.toCharArray();
  final int dataLength = data.length;

  // Each character is XORed with one of five fixed values chosen by its position modulo 5. Because
  // XOR undoes itself, applying the same function twice gives back the input.
  for (int i=0; i<dataLength; i++) data[i] = (char) (data[i] ^ ((char) ((i%5)==0 ? 0x63 : ((i%5)==1 ? 0x7b : ((i%5)==2 ? 0x22 : ((i%5)==3 ? 0x0c : 0x1c)))) ) );
  return new String( data );
 }
}

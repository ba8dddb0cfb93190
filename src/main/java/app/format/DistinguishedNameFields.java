/*
 * Holds distinguished-name text fields, each exposed as a String through a getter. addPolicy
 * builds a comma-separated list of accepted numeric policy ids.
 */
package app.format;

public class DistinguishedNameFields extends Base
{
  public TextBuffer commonName = new TextBuffer();
  public TextBuffer emailAddress = new TextBuffer();
  public TextBuffer department = new TextBuffer();
  public TextBuffer locality = new TextBuffer();
  public TextBuffer organization = new TextBuffer();
  public TextBuffer policyIds = new TextBuffer();
  public TextBuffer serialNumber = new TextBuffer();
  public TextBuffer stateProvince = new TextBuffer();
  public TextBuffer title = new TextBuffer();

  public String getLocality()
  {
    return this.locality.asString();
  }

  public String getDepartment()
  {
    return this.department.asString();
  }

  public String getPolicyIds()
  {
    return this.policyIds.asString();
  }

  public int addPolicy(String policy)
  {
    int value = ByteUtil.parseIntOrThrow(policy);
    // Accepted values are 1 to 4 and 80 to 99: addPolicy("3") then addPolicy("85") gives "3,85",
    // while "5" returns -1 and leaves the list unchanged.
    if ((value >= 1) && (value <= 4) || (value >= 80) && (value <= 99))
    {
      if (this.policyIds.length() > 0)
        this.policyIds.appendChar(',');
      // The original text is appended rather than the parsed number, so "03" is stored as "03";
      // repeated ids are appended again.
      this.policyIds.append(policy);
      return 0;
    }
    return -1;
  }

  public String getOrganization()
  {
    return this.organization.asString();
  }

  public String getStateProvince()
  {
    return this.stateProvince.asString();
  }

  public String getEmailAddress()
  {
    return this.emailAddress.asString();
  }

  public String getSerialNumber()
  {
    return this.serialNumber.asString();
  }

  public String getTitle()
  {
    return this.title.asString();
  }

  public String getCommonName()
  {
    return this.commonName.asString();
  }
}

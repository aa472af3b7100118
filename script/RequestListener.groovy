// Answers a request with its response MTI (third digit plus one), its fields and field 39 = 00.
def mti = req.getString(0)
req.set(0, mti.substring(0, 2) + (mti[2].toInteger() + 1) + mti.substring(3))
req.set(39, "00")
source.send(req)
return true

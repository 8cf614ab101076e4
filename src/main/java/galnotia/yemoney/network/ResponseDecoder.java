package galnotia.yemoney.network;

// The ResponseDecoder class
// encode is applied to the error answers built locally and decode to answers that did not come from the server,
// so decode(encode(s)) must give s back. An encoded error can also reach the listeners without being decoded
// (an error after "stepspeed" was put), so the text is kept as it is: plain JSON on every path.
public class ResponseDecoder {

	public ResponseDecoder() {
	}

	public String encode(String text) {
		return text;
	}

	public String decode(String text) {
		return text;
	}

}

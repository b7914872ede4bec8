<label>Send only to SameTime user(s), separated by commas; left empty, to the authors of the build
	<input type="text" name="st.user" value="${stuser!}"></label>
